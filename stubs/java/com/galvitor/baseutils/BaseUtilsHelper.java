// Stand-in for the cluster client library's web-address helpers, written for this project: the
// URL scheme follows the default cluster's security (JNISecurity), and the names of the UI port
// keys in a service's properties (ZooKeeper /services_config) are this project's.
package com.galvitor.baseutils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.security.JNISecurity;

public class BaseUtilsHelper {

    /** "https://" for a secure default cluster, else "http://". */
    public static String getUrlScheme() {
        return JNISecurity.IsSecurityEnabled(CLDBRpcCommonUtils.getInstance().getCurrentClusterName())
                ? "https://" : "http://";
    }

    /** The key of a service's UI port in its properties. */
    public static String getUIPortProperty() {
        return "service.ui.port";
    }

    /** The older key of a service's UI port, read when the first is absent. */
    public static String getStandardUiPortProperty() {
        return "service.port.ui";
    }
}
