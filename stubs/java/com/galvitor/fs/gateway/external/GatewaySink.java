// Stand-in for the cluster gateway's external destination helper, written for this project. An
// external replica destination is a YAML file naming where the data goes; the one kind known here
// is an Elasticsearch index: es.target.name, es.index.name and es.index.type, with the sink's
// classes on sink.class.path.
package com.galvitor.fs.gateway.external;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.yaml.snakeyaml.Yaml;

import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;

public class GatewaySink {
    private static final String ES_CLASS = "ElasticSearch";

    /** The replica class of the destination the file describes; an IOException says what is wrong. */
    public static String verifyDstSanity(String path) throws IOException {
        Map<?, ?> conf = read(path);
        for (String key : new String[] {"sink.class.path", "es.target.name", "es.index.name", "es.index.type"}) {
            if (conf.get(key) == null) {
                throw new IOException(path + " names no " + key);
            }
        }
        return ES_CLASS;
    }

    /** target/index/type, or the path itself when the file can't be read. */
    public static String getDestinationName(String path) {
        try {
            Map<?, ?> conf = read(path);
            return conf.get("es.target.name") + "/" + conf.get("es.index.name") + "/" + conf.get("es.index.type");
        } catch (IOException e) {
            return path;
        }
    }

    public static String getDestinationType(String path) {
        try {
            return read(path).get("es.target.name") != null ? "elasticsearch" : "unknown";
        } catch (IOException e) {
            return "unknown";
        }
    }

    private static Map<?, ?> read(String path) throws IOException {
        MapRFileSystem fs = LocalTables.fs();
        try (InputStream in = fs.open(new Path(path))) {
            Object o = new Yaml().load(in);
            if (!(o instanceof Map)) {
                throw new IOException(path + " is no destination description");
            }
            return (Map<?, ?>) o;
        }
    }
}
