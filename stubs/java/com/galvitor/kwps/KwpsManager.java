// Stand-in for the Kafka topic service library's factory lookup, written for this project: the
// installed Kafka package names its factory as a java.util.ServiceLoader provider of KwpsFactory.
package com.galvitor.kwps;

import java.util.ServiceLoader;

public final class KwpsManager {
    private KwpsManager() {
    }

    /** The installed Kafka package's factory; null when the package provides none. */
    public static KwpsFactory getDefaultFactory() {
        for (KwpsFactory f : ServiceLoader.load(KwpsFactory.class)) {
            return f;
        }
        return null;
    }
}
