/*
 * Drives a Zeppelin server through its REST API and the Zeppelin client library, so that one
 * notebook holds a paragraph for each dashboard query in a CLDB response, with the spark
 * interpreter set up to run them. The constructor only builds URLs. setupSession must run before
 * any other call, because it creates zClient and httpClient and stores the session cookie that
 * every direct HTTP helper sends. Paragraphs are tied to queries by an insightCfg block (queryId,
 * desc, configVer) that updateGraphMode writes into a paragraph's config and that getParaId and
 * getParas read back. Failures are logged and reported as null, -1 or -2 rather than thrown.
 */
package com.galvitor.cli.common;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.List;

import kong.unirest.Unirest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.zeppelin.client.ClientConfig;
import org.apache.zeppelin.client.ParagraphResult;
import org.apache.zeppelin.client.ZeppelinClient;

public class ZeppManager {
    /**
     * Built in the constructor from sparkMaster with port 7077; per instance, unlike the static
     * values around it.
     */
    public final String SPARK_MASTER_PROP_VAL;
    public static final String SPARK_MASTER_PROP = "spark.master";
    public static final String SPARK_DEPLOY_MODE_PROP = "spark.submit.deployMode";
    public static final String SPARK_DEPLOY_MODE_PROP_VAL = "client";
    public static final String SPARK_JARS_PROP = "spark.jars";
    public static final String SPARK_JARS_PROP_VAL =
            "/opt/mapr/lib/iceberg/iceberg-spark-runtime-3.5_2.13-1.11.0.jar";
    public static final String SPARK_VER_CHECK_PROP =
            "zeppelin.spark.enableSupportedVersionCheck";
    public static final String SPARK_VER_CHECK_PROP_VAL = "false";
    public static final String SPARK_SQL_HVECATALOG_PROP =
            "spark.sql.catalog.hve_catalog";
    public static final String SPARK_SQL_HVECATALOG_PROP_VAL =
            "org.apache.iceberg.spark.SparkCatalog";
    public static final String SPARK_SQL_HVECATALOG_TYPE_PROP =
            "spark.sql.catalog.hve_catalog.type";
    public static final String SPARK_SQL_HVECATALOG_TYPE_PROP_VAL =
            "hive";
    public static final String SPARK_SQL_HVECATALOG_URI_PROP =
            "spark.sql.catalog.hve_catalog.uri";
    /**
     * Built in the constructor from hmsMaster as a thrift URI on port 9083.
     */
    public final String SPARK_SQL_HVECATALOG_URI_PROP_VAL;
    public static final String SPARK_CORES_MAX_PROP = "spark.cores.max";
    public static final String SPARK_CORES_MAX_PROP_VAL = "2";

	private String zeppUrl;
	private ClientConfig clientConfig;
	private ZeppelinClient zClient;
    /**
     * Null until setupSession reaches its ticket check; every direct HTTP helper dereferences it.
     */
    private HttpClient httpClient;
    /**
     * Copied from the sessionId argument of setupSession and sent as the JSESSIONID cookie on each
     * direct HTTP request.
     */
    private String jsessionId;
    private ObjectMapper objMapper;

    /**
     * Inner (non-static) class, so instances exist only alongside a ZeppManager. getParas fills
     * dashQueryId and configVer with -1 and queryDesc with "" when a paragraph has no insightCfg;
     * configQueries leaves paraId and embedUrl as "" for a disabled query that has no paragraph.
     */
    public class ZeppPara {
        public String notebookId;
        public String paraId;
        public int dashQueryId;
        public int configVer;
        public String title;
        public String embedUrl;
        public String queryDesc;

        public ZeppPara(String notebookId, String paraId, int dashQueryId,
                        int configVer, String title,
                        String embedUrl, String queryDesc) {
            this.notebookId = notebookId;
            this.paraId = paraId;
            this.dashQueryId = dashQueryId;
            this.configVer = configVer;
            this.title = title;
            this.embedUrl = embedUrl;
            this.queryDesc = queryDesc;
        }
    }

	private static final Logger LOG = Logger.getLogger(
            ZeppManager.class);

	public ZeppManager(String zeppMaster, String hmsMaster, String sparkMaster,
                       int zeppelinPortVal) {
        String zeppelinPort = String.valueOf(zeppelinPortVal);
        zeppUrl = "https://" + zeppMaster + ":" + zeppelinPort;
        SPARK_MASTER_PROP_VAL = "spark://" + sparkMaster + ":7077";
        SPARK_SQL_HVECATALOG_URI_PROP_VAL = "thrift://" + hmsMaster + ":9083";
		clientConfig = new ClientConfig(zeppUrl);
        objMapper = new ObjectMapper();
	}

	/**
	 * Returns 0 when the session is usable, -1 when the ticket check fails or cannot be read, and
	 * -2 when the client cannot be built, cannot log in or cannot fetch the server version. A
	 * given sessionId is used as a cookie and no login happens; only a null sessionId triggers a
	 * login with username and password.
	 */
	public int setupSession(String sessionId, String username, String password) {
		try {
			zClient = new ZeppelinClient(clientConfig);
            jsessionId = sessionId;
            if (jsessionId != null) {
                // Unirest.config() is the global Unirest configuration, so this cookie becomes a
                // default header for every Unirest request in the process, not only this client's.
                Unirest.config().setDefaultHeader("Cookie", "JSESSIONID=" + jsessionId);
            } else {
                zClient.login(username, password);
            }
			// Fetching the version is the connectivity probe; any exception up to here maps to -2.
			String zeppelinVersion = zClient.getVersion();
			LOG.info("Zeppelin version: " + zeppelinVersion);
		} catch (Exception e) {
			LOG.error("Unable to connect to zeppelin: " + zeppUrl +
                      " Exception: " + e.getMessage());
			return -2;
		}

        // Created only after the connection succeeds, so on a -2 return httpClient keeps its
        // earlier value, which is null on a first call.
        httpClient = getHttpClient();

        // Check if the sessionId is valid. If not valid, return with -1.
        JsonNode respNode = httpGetJson(zeppUrl + "/api/security/ticket");
        if (respNode == null) {
            return -1;
        }
        // path() never returns null, so a body without a status field yields "" and falls through
        // to -1.
        String status = respNode.path("status").asText();
        if (status.equalsIgnoreCase("OK")) {
            return 0;
        }
        return -1;
	}

    /**
     * useSystemProperties makes the builder honour JVM settings such as proxy and javax.net.ssl
     * properties.
     */
    private CloseableHttpClient getHttpClient() {
        CloseableHttpClient httpClient =
                HttpClientBuilder.create().useSystemProperties().build();
        return httpClient;
    }

    /**
     * Returns 0 only when the response body parses as JSON with a status of "ok" in any case; the
     * HTTP status code itself is not checked.
     */
    private int deletePara(String noteId, String paraId) {
        String apiUrl = zeppUrl + "/api/notebook/" + noteId +
            "/paragraph/" + paraId;

        HttpDelete request = new HttpDelete(apiUrl);
        request.setHeader("Content-Type", "application/json");
		request.setHeader("Cookie", "JSESSIONID=" + jsessionId);

        HttpResponse response = null;
        String responseString = null;
        try {
            response = httpClient.execute(request);
        } catch (Exception e) {
            LOG.error("Unable to perform http para delete, url: " +
                      apiUrl);
            return -1;
        }
        
        try {
			// Reading the entity to a string also consumes it, releasing the connection.
			responseString = EntityUtils.toString(response.getEntity());
            JsonNode rootNode = objMapper.readTree(responseString);
            String statusStr = getStrVal(rootNode, "status");
            if (statusStr == null) {
                LOG.error("No status in para delete response: " +
                          responseString);
                return -1;
            }
            if (statusStr.equalsIgnoreCase("ok")) {
                LOG.info("Got ok for para delete");
                return 0;
            }
            LOG.error("Para delete, para id: " + paraId + ", Got status: " + statusStr);
        } catch (Exception e) {
            LOG.error("Unable to decode response, url: " +
                      apiUrl);
            return -1;
        }

        return -1;
    }

    /**
     * Looks up the note and paragraph by path and dashboard query id, then runs the paragraph
     * through the Zeppelin client. Returns null if either lookup fails or execution throws;
     * getParaId repeats the notebook-list fetch that getNoteId already made.
     */
    public ParagraphResult runPara(String nbPath, int dashQueryId) {
        LOG.info("Running para for nb: " + nbPath + ", queryId: " + dashQueryId);

        String noteId = getNoteId(nbPath);
        String paraId = getParaId(nbPath, dashQueryId);
        LOG.info("noteId: " + noteId + " paraId: " + paraId);
        if (noteId == null || paraId == null) {
            LOG.error("Unable to find notebook or para with given queryId");
            return null;
        }
        try {
            return zClient.executeParagraph(noteId, paraId);
		} catch (Exception e) {
            LOG.error("Unable to run para successfully");
            return null;
        }
    }

    // Escapes a value for use inside a JSON string literal.
    private static String jsonEscape(String value) {
        if (value == null) return null;
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes, which the caller supplies.
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

	/**
	 * Writes the paragraph config: full width, the chart mode for the first result, and the
	 * insightCfg block that later lookups match on. Returns 0 only on HTTP 200, else -1.
	 */
	private int updateGraphMode(String noteId, String paragraphId, String graphMode,
                                 int dashQueryId, String dashQueryDesc, int configVer) {
		String apiUrl = zeppUrl + "/api/notebook/" + noteId +
            "/paragraph/" + paragraphId + "/config";
        // Numbers go in unquoted and strings go through jsonEscape; a null desc becomes the text
        // "null" inside the quotes, because string concatenation renders null that way.
        String jsonConfig = "{" + 
            "  \"colWidth\": 12.0," +
            "  \"results\" : {" +
            "      \"0\" : {" +
            "          \"graph\" : {" + 
            "            \"mode\" : \"" + jsonEscape(graphMode) + "\"" +
            "          }" +
            "      }" +
            "  }," +
            "  \"insightCfg\" : { " +
            "      \"queryId\" : " + dashQueryId + "," +
            "      \"desc\" : \"" + jsonEscape(dashQueryDesc) + "\"," +
            "      \"configVer\" : " +  configVer +
            "    }" +
            "}";
        LOG.debug("json cfg: " + jsonConfig);
        int putStatus = httpPut(apiUrl, jsonConfig);
        if (putStatus == 200) {
            LOG.info("Got ok for chart type update for Query ID : " + dashQueryId);
            return 0;
        } else {
            LOG.info("Failed to update chart type. Status: " + putStatus);
            return -1;
        }
    }

    private String getEmbedUrl(String noteId, String paraId) {
        // e.g. note "2ABC" and para "p1" give zeppUrl + "/#/notebook/2ABC/paragraph/p1?asIframe".
        return zeppUrl + "/#/notebook/" + noteId + "/paragraph/" + paraId +
            "?asIframe";
    }

    /**
     * Returns the id of the first paragraph whose insightCfg.queryId equals dashQueryId, or null.
     * Because getIntVal returns -1 for a missing key, a dashQueryId of -1 also matches a paragraph
     * whose insightCfg lacks queryId.
     */
    private String getParaId(String notebookPath, int dashQueryId) {
        LOG.info("Getting paraId: nbPath: " + notebookPath + ", queryId: " + dashQueryId);
        String noteId = getNoteId(notebookPath);
        if (noteId == null) {
            LOG.error("Unable to find para for nbpath: " + notebookPath + ", queryId: " + dashQueryId);
            return null;
        }

        String apiUrl = zeppUrl + "/api/notebook/" + noteId;
        JsonNode rootNode = httpGetJson(apiUrl);
        if (rootNode == null) {
            LOG.error("Did not get json response to find notebook id");
            return null;
        }

        // If the path is absent, at() yields a MissingNode, which iterates as empty, so the method
        // returns null.
        JsonNode paras = rootNode.at("/body/paragraphs");
        for (JsonNode para: paras) {
            String paraId = getStrVal(para, "id");
            if (paraId == null) {
                LOG.info("no para id");
                continue;
            }
            int queryId = -1;
            JsonNode insightCfg = para.path("config").path("insightCfg");
            if (insightCfg.isMissingNode()) {
                LOG.info("missing node");
            } else {
                // Parsed through a double, so a stored "3.0" still matches query 3.
                queryId = getIntVal(insightCfg, "queryId");
                if (queryId == dashQueryId) {
                    LOG.info("matching queryid");
                    return paraId;
                }
            }
        }
        return null;
    }

    /**
     * Any failed fetch or non-JSON body, such as an HTML error page, becomes null; the HTTP status
     * is ignored.
     */
    private JsonNode httpGetJson(String apiUrl) {
        String responseString = httpGet(apiUrl);
        if (responseString == null) {
            LOG.error("Unable to access url: " + apiUrl);
            return null;
        }
        JsonNode rootNode = null;
        try {
            rootNode = objMapper.readTree(responseString);
			return rootNode;
        } catch (Exception e) {
            LOG.error("Response not json compliant: " + responseString);
            return null;
        }
    }

    /**
     * Returns the HTTP status code, or -1 when the request cannot be built or sent, so callers
     * compare against 200.
     */
    private int httpPut(String apiUrl, String body) {
        HttpPut request = new HttpPut(apiUrl);
        request.setHeader("Content-Type", "application/json");
		request.setHeader("Cookie", "JSESSIONID=" + jsessionId);
        HttpResponse response = null;
        try {
            StringEntity requestBody = new StringEntity(body);
			request.setEntity(requestBody);
        } catch (Exception e) {
            LOG.error("Error while setting the request body for the PUT call. Exception: " + e.getMessage());
			return -1;
		}
        try {
			response = httpClient.execute(request);
		} catch (Exception e) {
            LOG.error("Error while requesting server with PUT call. Exception: " + e.getMessage());
			return -1;
		}
        int statusCode = response.getStatusLine().getStatusCode();
        // The status is read first, then the entity is drained so the connection can be reused.
        EntityUtils.consumeQuietly(response.getEntity());
        return statusCode;
    }

    /**
     * Matches the stored path after trimming, ignoring case, against notebookPath as given; e.g. a
     * stored " /Dash " matches "/dash". A match without an id returns "", which callers treat as
     * found.
     */
    public String getNoteId(String notebookPath) {
        String apiUrl = zeppUrl + "/api/notebook";
        JsonNode rootNode = httpGetJson(apiUrl);
        if (rootNode == null) {
            LOG.error("Did not get json response for notebook list");
            return null;
        }
        JsonNode nbs = rootNode.at("/body");
        String noteId = null;
        for (JsonNode nb : nbs) {
            String npath = getStrVal(nb, "path");
            if (npath != null && npath.trim().equalsIgnoreCase(notebookPath)) {
                noteId = getStrVal(nb, "id");;
                if (noteId == null) noteId = "";
                LOG.info("Got notebook id: " + noteId);
                return noteId;
            }
        }
        if (noteId == null) LOG.error("Notebook with given name not found");
        return null;
    }

    /**
     * Returns the body for any HTTP status, including error pages, and null only when the request
     * throws.
     */
    private String httpGet(String apiUrl) {
        String responseString = null;
        try {
            HttpGet request = new HttpGet(apiUrl);
            request.setHeader("Content-Type", "application/json");
            request.setHeader("Cookie", "JSESSIONID=" + jsessionId);
            HttpResponse response = httpClient.execute(request);
            responseString = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LOG.error("Unable to talk to zeppelin node: " + e);
        }
        return responseString;
    }

    /**
     * Returns -1 when the key is absent or its text does not parse. Parsing through a double
     * accepts 7, "7" and 7.0 alike; "7.9" truncates to 7, and values past the int range clamp to
     * Integer.MAX_VALUE.
     */
    private int getIntVal(JsonNode node, String key) {
        if (!node.has(key)) return -1;
        String valStr = node.get(key).asText();
        int retVal = -1; 
        try {
            retVal = (int) Double.parseDouble(valStr);
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Null only when the key is absent; a JSON null gives the text "null", and an object or array
     * gives "".
     */
    private String getStrVal(JsonNode node, String key) {
        JsonNode valNode = node.get(key);
        if (valNode == null) return null;
        return valNode.asText();
    }

    /**
     * Lists every paragraph of the note, tagged or not. A failed fetch leaves responseString null,
     * which readTree rejects with an exception caught below, so the method returns null.
     */
    private List<ZeppPara> getParas(String noteId) {
        List<ZeppPara> retParas = new ArrayList<ZeppPara>();
        String apiUrl = zeppUrl + "/api/notebook/" + noteId;
        String responseString = httpGet(apiUrl);
        JsonNode rootNode = null;
        try {
            rootNode = objMapper.readTree(responseString);
        } catch (Exception e) {
            LOG.error("Response from zeppelin not json compliant: " + responseString);
            return null;
        }

        JsonNode paras = rootNode.at("/body/paragraphs");
        for (JsonNode para: paras) {
            int queryId = -1;
            int configVer = -1;
            String queryDesc = "";
            String paraId = getStrVal(para, "id");

            JsonNode insightCfg = para.path("config").path("insightCfg");
            if (!insightCfg.isMissingNode()) {
                queryId = getIntVal(insightCfg, "queryId");
                configVer = getIntVal(insightCfg, "configVer");
                // desc stays null here when insightCfg exists but has no desc field.
                queryDesc = getStrVal(insightCfg, "desc");
            }
            String title = getStrVal(para, "title");
            // A paragraph without an id still gets an entry, and its embed URL then contains
            // "null".
            String embedUrl = getEmbedUrl(noteId, paraId);
            LOG.info("query id: " + queryId + ", configVer: " + configVer +
                     ", title: " + title + ", para id: " + paraId);
            LOG.info("embed url: " + embedUrl);
            ZeppPara zp = new ZeppPara(noteId, paraId, queryId, configVer,
                                       title, embedUrl, queryDesc);
            retParas.add(zp);
        }
        return retParas;
    }

    /**
     * The output is only the logging inside getParas; the returned list is discarded.
     */
    public void listParas(String notebookPath) {
        LOG.info("Printing paras for notebook: " + notebookPath);
        String noteId = getNoteId(notebookPath);
        if (noteId == null) {
            LOG.error("Didn't find notebook for path: " + notebookPath);
            return;
        }
        getParas(noteId);
    }

    /**
     * Linear scan returning the first paragraph with this query id, so duplicate tags after the
     * first are never seen.
     */
    private ZeppPara getPara(List<ZeppPara> paras, int dashQueryId) {
        for (ZeppPara para: paras) {
            if (para.dashQueryId == dashQueryId) {
                return para;
            }
        }
        return null;
    }

    /**
     * Skips queries without SQL. For every other query each list gets one entry, the proto default
     * when a field is unset, so the lists stay aligned by position.
     */
    private void populateQueries(CLDBProto.InsightDashboardQueryResponse resp,
                                 ArrayList<String> queryNames,
                                 ArrayList<String> queryDescs,
                                 ArrayList<String> sqlQueries,
                                 ArrayList<String> chartTypes,
                                 ArrayList<Integer> dashQueryIds,
                                 ArrayList<Integer> inpConfigVers,
                                 ArrayList<Boolean> enabledList) {
        for (CLDBProto.InsightDashboardQuery insightDashboardQuery :
                      resp.getQueriesList()) {
            if (!insightDashboardQuery.hasSqlSummaryQuery()) {
                continue;
            }
            queryNames.add(insightDashboardQuery.getQueryName());
            queryDescs.add(insightDashboardQuery.getQueryDesc());
            sqlQueries.add(insightDashboardQuery.getSqlSummaryQuery());
            chartTypes.add(insightDashboardQuery.getChartType());
            dashQueryIds.add(insightDashboardQuery.getQueryId());
            inpConfigVers.add(insightDashboardQuery.getConfigVer());
            enabledList.add(insightDashboardQuery.getEnabled());
        }
    }

    /**
     * Makes the first interpreter setting named "spark" (in any case) carry eight fixed
     * properties, then PUTs the whole setting back. Returns 0 when nothing changed, including when
     * no spark interpreter exists, 0 on HTTP 200, and -1 on a failed fetch, serialisation or PUT.
     */
    public int configInterpreter() {
        String apiUrl = zeppUrl + "/api/interpreter/setting";

        String interpreterId = "";
        boolean updateReqd = false;
        JsonNode interpreterProps = null;

        JsonNode rootNode = httpGetJson(apiUrl);
        if (rootNode == null) {
            LOG.error("Error while fetching interprerter settings.");
            return -1;
        }
        JsonNode interpreters = rootNode.at("/body");
        for (JsonNode interpreter: interpreters) {
            if (!interpreter.get("name").asText().equalsIgnoreCase("spark")) {
                continue;
            }
            // interpreterProps points at the same parsed node that the edits below change in
            // place, so serialising it later sends the updated properties.
            interpreterProps = interpreter;
            interpreterId = interpreter.get("id").asText();
            ObjectNode properties = (ObjectNode) interpreter.get("properties");
            // Each property follows the same pattern: an existing entry whose value differs
            // (case-insensitive) is overwritten; an entry with no "value" key is left as is; a
            // missing entry is added as a name/value/type object. Each change sets updateReqd.
            if (properties.has(SPARK_MASTER_PROP)) {
                ObjectNode sparkMasterProp = (ObjectNode) properties.get(SPARK_MASTER_PROP);
                if (sparkMasterProp.has("value") && 
                        (!sparkMasterProp.get("value").asText().equalsIgnoreCase(SPARK_MASTER_PROP_VAL))) {
                    sparkMasterProp.put("value", SPARK_MASTER_PROP_VAL);
                    updateReqd = true;
                }
            } else {
                ObjectNode sparkMasterProp = objMapper.createObjectNode();
                sparkMasterProp.put("name", SPARK_MASTER_PROP);
                sparkMasterProp.put("value", SPARK_MASTER_PROP_VAL);
                sparkMasterProp.put("type", "string");
                properties.set(SPARK_MASTER_PROP, sparkMasterProp);
                updateReqd = true;
            }
            if (properties.has(SPARK_DEPLOY_MODE_PROP)) {
                ObjectNode sparkDeployProp = (ObjectNode) properties.get(SPARK_DEPLOY_MODE_PROP);
                if(sparkDeployProp.has("value") && 
                        (!sparkDeployProp.get("value").asText().equalsIgnoreCase(SPARK_DEPLOY_MODE_PROP_VAL))) {
                    sparkDeployProp.put("value",SPARK_DEPLOY_MODE_PROP_VAL);
                    updateReqd = true;
                }
            } else {
                ObjectNode sparkDeployProp = objMapper.createObjectNode();
                sparkDeployProp.put("name", SPARK_DEPLOY_MODE_PROP);
                sparkDeployProp.put("value", SPARK_DEPLOY_MODE_PROP_VAL);
                sparkDeployProp.put("type", "string");
                properties.set(SPARK_DEPLOY_MODE_PROP, sparkDeployProp);
                updateReqd = true;
            }
            if (properties.has(SPARK_JARS_PROP)) {
                ObjectNode sparkJarsProp = (ObjectNode) properties.get(SPARK_JARS_PROP);
                if (sparkJarsProp.has("value") &&
                        (!sparkJarsProp.get("value").asText().equalsIgnoreCase(SPARK_JARS_PROP_VAL))) {
                    sparkJarsProp.put("value", SPARK_JARS_PROP_VAL);
                    updateReqd = true;
                }
            } else {
                ObjectNode sparkJarsProp = objMapper.createObjectNode();
                sparkJarsProp.put("name", SPARK_JARS_PROP);
                sparkJarsProp.put("value", SPARK_JARS_PROP_VAL);
                sparkJarsProp.put("type", "string");
                properties.set(SPARK_JARS_PROP, sparkJarsProp);
                updateReqd = true;
            }
            if (properties.has(SPARK_VER_CHECK_PROP)) {
                ObjectNode sparkEnableVersionCheckProp = (ObjectNode) properties.get(SPARK_VER_CHECK_PROP);
                if (sparkEnableVersionCheckProp.has("value") &&
                        (!sparkEnableVersionCheckProp.get("value").asText().equalsIgnoreCase(SPARK_VER_CHECK_PROP_VAL))) {
                    sparkEnableVersionCheckProp.put("value", SPARK_VER_CHECK_PROP_VAL);
                    updateReqd = true;
                }
            } else {
                ObjectNode sparkEnableVersionCheckProp = objMapper.createObjectNode();
                sparkEnableVersionCheckProp.put("name", SPARK_VER_CHECK_PROP);
                sparkEnableVersionCheckProp.put("value", SPARK_VER_CHECK_PROP_VAL);
                // Unlike the string and textarea properties, this one is added with type checkbox.
                sparkEnableVersionCheckProp.put("type", "checkbox");
                properties.set(SPARK_VER_CHECK_PROP, sparkEnableVersionCheckProp);
                updateReqd = true;
            }
            if (properties.has(SPARK_SQL_HVECATALOG_PROP)) {
                ObjectNode sparkSqlHveCatalogProp =
                        (ObjectNode) properties.get(SPARK_SQL_HVECATALOG_PROP);
                if (sparkSqlHveCatalogProp.has("value") &&
                        (!sparkSqlHveCatalogProp.get("value").asText().equalsIgnoreCase(SPARK_SQL_HVECATALOG_PROP_VAL))) {
                    sparkSqlHveCatalogProp.put("value", SPARK_SQL_HVECATALOG_PROP_VAL);
                    updateReqd = true;
                }
            } else {
                ObjectNode sparkSqlHveCatalogProp = objMapper.createObjectNode();
                sparkSqlHveCatalogProp.put("name", SPARK_SQL_HVECATALOG_PROP);
                sparkSqlHveCatalogProp.put("value", SPARK_SQL_HVECATALOG_PROP_VAL);
                sparkSqlHveCatalogProp.put("type", "textarea");
                properties.set(SPARK_SQL_HVECATALOG_PROP, sparkSqlHveCatalogProp);
                updateReqd = true;
            }
            if (properties.has(SPARK_SQL_HVECATALOG_TYPE_PROP)) {
                ObjectNode sparkSqlHveCatalogTypeProp = (ObjectNode) properties.get(SPARK_SQL_HVECATALOG_TYPE_PROP);
                if (sparkSqlHveCatalogTypeProp.has("value") &&
                        (!sparkSqlHveCatalogTypeProp.get("value").asText().equalsIgnoreCase(SPARK_SQL_HVECATALOG_TYPE_PROP_VAL))) {
                    sparkSqlHveCatalogTypeProp.put("value", SPARK_SQL_HVECATALOG_TYPE_PROP_VAL);
                    updateReqd = true;
                }
            } else {
                ObjectNode sparkSqlHveCatalogTypeProp = objMapper.createObjectNode();
                sparkSqlHveCatalogTypeProp.put("name", SPARK_SQL_HVECATALOG_TYPE_PROP);
                sparkSqlHveCatalogTypeProp.put("value", SPARK_SQL_HVECATALOG_TYPE_PROP_VAL);
                sparkSqlHveCatalogTypeProp.put("type", "textarea");
                properties.set(SPARK_SQL_HVECATALOG_TYPE_PROP, sparkSqlHveCatalogTypeProp);
                updateReqd = true;
            }
            if (properties.has(SPARK_SQL_HVECATALOG_URI_PROP)) {
                ObjectNode sparkSqlHveCatalogUriProp = (ObjectNode) properties.get(SPARK_SQL_HVECATALOG_URI_PROP);
                if (sparkSqlHveCatalogUriProp.has("value") &&
                        (!sparkSqlHveCatalogUriProp.get("value").asText().equalsIgnoreCase(SPARK_SQL_HVECATALOG_URI_PROP_VAL))) {
                    sparkSqlHveCatalogUriProp.put("value", SPARK_SQL_HVECATALOG_URI_PROP_VAL);
                    updateReqd = true;
                }
            } else {
                ObjectNode sparkSqlHveCatalogUriProp = objMapper.createObjectNode();
                sparkSqlHveCatalogUriProp.put("name", SPARK_SQL_HVECATALOG_URI_PROP);
                sparkSqlHveCatalogUriProp.put("value", SPARK_SQL_HVECATALOG_URI_PROP_VAL);
                sparkSqlHveCatalogUriProp.put("type", "textarea");
                properties.set(SPARK_SQL_HVECATALOG_URI_PROP, sparkSqlHveCatalogUriProp);
                updateReqd = true;
            }
            if (properties.has(SPARK_CORES_MAX_PROP)) {
                ObjectNode sparkCoresMaxProp = (ObjectNode) properties.get(SPARK_CORES_MAX_PROP);
                if (sparkCoresMaxProp.has("value") && 
                        (!sparkCoresMaxProp.get("value").asText().equalsIgnoreCase(SPARK_CORES_MAX_PROP_VAL))) {
                    sparkCoresMaxProp.put("value", SPARK_CORES_MAX_PROP_VAL);
                    updateReqd = true;
                }
            } else {
                ObjectNode sparkCoresMaxProp = objMapper.createObjectNode();
                sparkCoresMaxProp.put("name", SPARK_CORES_MAX_PROP);
                sparkCoresMaxProp.put("value", SPARK_CORES_MAX_PROP_VAL);
                sparkCoresMaxProp.put("type", "textarea");
                properties.set(SPARK_CORES_MAX_PROP, sparkCoresMaxProp);
                updateReqd = true;
            }
            // Only the first spark interpreter is examined and changed.
            break;
        }

        if (!updateReqd) {
            LOG.info("Interpreter already configured!");
            return 0;
        }
        
        // The PUT targets the setting's own id under the same settings URL that was read.
        final String putApiUrl = apiUrl + "/" + interpreterId;
        String updatedConfig = "";
        try {
            updatedConfig = objMapper.writeValueAsString(interpreterProps);
        } catch (Exception e) {
            LOG.error("Exception caught while updating request body for put call." + e.getMessage());
            return -1;
        }

        int putStatus = httpPut(putApiUrl, updatedConfig);
        if (putStatus == 200) {
            LOG.info("Interpreter setting updated successfully!");
            return 0;
        } else {
            LOG.info("Failed to update interpreter. Status: " + putStatus);
            return -1;
        }
    }

    // modifies the paras in the notebook wherever possible to
    // avoid recreating the paras. Returns a list with all final config,
    // used to populate dashboard.

    public List<ZeppPara> configQueries(String notebookPath,
            CLDBProto.InsightDashboardQueryResponse resp) {
        CLDBProto.InsightDashboardQueryRequest.Builder req =
            CLDBProto.InsightDashboardQueryRequest.newBuilder();
        req.setOpType(CLDBProto.InsightDashboardOpType.QUERY_LIST);

        byte[] data = null;

        // Parallel lists filled by populateQueries, where index i describes one query across all
        // seven lists.
        ArrayList<String> queryNames = new ArrayList<String>();
        ArrayList<String> queryDescs = new ArrayList<String>();
        ArrayList<String> sqlQueries = new ArrayList<String>();
        ArrayList<String> chartTypes = new ArrayList<String>();
        ArrayList<Integer> dashQueryIds = new ArrayList<Integer>();
        ArrayList<Integer> inpConfigVers = new ArrayList<Integer>();
        ArrayList<Boolean> enabledList = new ArrayList<Boolean>();

        populateQueries(resp, queryNames, queryDescs, sqlQueries, chartTypes,
                dashQueryIds, inpConfigVers, enabledList);
        // Counts only queries that carry SQL, since populateQueries skips the rest.
        int nQueries = sqlQueries.size();
        String noteId = getNoteId(notebookPath);

        if (noteId == null) {
            try {
                // A newly created note has no paragraphs, so every enabled query then takes the
                // add path.
                noteId = zClient.createNote(notebookPath);
                LOG.info("Created Note: " + noteId);
            } catch (Exception e) {
                LOG.error("Unable to create notebook: " +
                          notebookPath);
                return null;
            }
        } else {
            LOG.info("Notebook exists already, no need to create, noteId: " +
                     noteId);
        }
        String paragraphId = "";
        String embedUrl = "";

        // Read once before the loop, so paragraphs added in the loop are not looked up again for
        // later queries.
        List<ZeppPara> currParas  = getParas(noteId);
        if (currParas == null) {
            LOG.error("Unable to read paragraphs of notebook: " + noteId);
            return null;
        }
        
        List<ZeppPara> finalParas = new ArrayList<ZeppPara>();

        // Per query: a tagged paragraph with the same configVer is kept as is, even if the query
        // is now disabled; a different configVer deletes it and re-adds it only when enabled; an
        // untagged query gets a new paragraph only when enabled. E.g. paragraph at version 2,
        // query at version 3 and disabled: the paragraph is deleted and the query ends with an
        // empty paraId.
        for (int i = 0; i < nQueries; ++i) {
            paragraphId = "";
            embedUrl = "";
            String sqlQuery = sqlQueries.get(i);
            int dashQueryId = dashQueryIds.get(i);
            String queryName = queryNames.get(i);
            String queryDesc = queryDescs.get(i);
            String chartType = chartTypes.get(i);
            int configVer = inpConfigVers.get(i);
            boolean enabled = enabledList.get(i);
            
            ZeppPara currPara = getPara(currParas, dashQueryId);
            boolean addPara = false;
            if (currPara != null) {
                if (currPara.configVer != configVer) {
                    // A failed delete aborts the whole run; changes already made to earlier
                    // queries stay on the server.
                    if (deletePara(noteId, currPara.paraId) != 0) {
                        LOG.error("Unable to delete old para for query: " + dashQueryId);
                        return null;
                    }
                    LOG.info("Deleted old para for query: " + dashQueryId);
                    if (enabled) {
                        addPara = true;
                        LOG.info("Creating new para for query: " + dashQueryId);
                    }
                } else {
                    paragraphId = currPara.paraId;
                    embedUrl = currPara.embedUrl;
                    LOG.info("Para exists with matching config ver, nothing to do, queryId: " +  dashQueryId + ", paraId: " + currPara.paraId);
                }
            } else {
                if (enabled) {
                    addPara = true;
                    LOG.info("creating new para for query: " + dashQueryId);
                }
            }
            if (addPara) {
                try {
                    // The "%sql " prefix selects Zeppelin's SQL interpreter, and the query name
                    // becomes the paragraph title.
                    paragraphId = zClient.addParagraph(noteId, queryName,
                            "%sql " + sqlQuery);
                    LOG.info("QueryId: " + dashQueryId + ", name: " + queryName + ", paraId: " + paragraphId);
                    embedUrl = getEmbedUrl(noteId, paragraphId);
                    LOG.info("embedUrl: " + embedUrl);
                } catch (Exception e) {
                    LOG.error("Unable to add paragraph");
                    return null;
                }
                try {
                    // The config with insightCfg must be written here, or later runs cannot find
                    // this paragraph by query id and will add another. Running the paragraph
                    // afterwards produces the result the embedded chart displays.
                    updateGraphMode(noteId, paragraphId, chartType, dashQueryId,
                                    queryDesc, configVer);
                    ParagraphResult result =
                        zClient.executeParagraph(noteId, paragraphId);
                    LOG.info("Para result: " + result);
                } catch (Exception e) {
                    LOG.error("Unable to set graph mode, dashqueryId: " +
                              dashQueryId + ", paraId: " +  paragraphId);
                    return null;
                }
            } // else para exists, nothing to do
            // Every query with SQL gets an entry, including disabled ones with no paragraph, whose
            // paraId and embedUrl are "".
            ZeppPara finalPara = new ZeppPara(noteId, paragraphId, dashQueryId, configVer, queryName, embedUrl, queryDesc);
            finalParas.add(finalPara);
        }
        return finalParas;
    }
}
