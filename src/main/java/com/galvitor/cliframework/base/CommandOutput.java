/*
 * Wraps one OutputHierarchy and renders it, and every rendering starts from the single JSON tree
 * built by toJson. That tree holds timestamp, status, total, data, messages, warnings and errors.
 * OutputNode.toJson decides whether a node is rendered as its own JSON or as an array with its
 * peers. ownJson turns children into object fields, and valueJson maps plain Java values. The text
 * form in toString reads that JSON tree back. Objects in "data" become table rows, and any other
 * element becomes a line of text. Errors alone decide the status, and nodeOrder affects only the
 * text columns.
 */
package com.galvitor.cliframework.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a command gives back: a hierarchy of named nodes with the errors, messages and warnings
 * met on the way, rendered as JSON or as text.
 * <p>
 * In JSON, each top-level node is an element of "data", a top-level name alone a line of text. A
 * node with a value is that value (a list, a JSON value or another node as such, bytes in Base64);
 * a node with children is an object of them. Children added under the same name become peers of
 * the first one and are rendered together as an array, as is a lone child marked to be treated as
 * a peer.
 */
public class CommandOutput {

    /**
     * One mapper shared by all instances, used to parse org.json values into trees and to
     * pretty-print.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

    /**
     * Null after the no-argument constructor; toJson then renders an empty hierarchy and toString
     * prints no errors.
     */
    private OutputHierarchy output;
    /**
     * When null, text columns simply follow the order in which rows first name them.
     */
    private String[] nodeOrder;

    public CommandOutput() {
    }

    public CommandOutput(OutputHierarchy output) {
        this.output = output;
    }

    public OutputHierarchy getOutput() {
        return output;
    }

    public void setOutput(OutputHierarchy output) {
        this.output = output;
    }

    /** The order of the columns in text output; the others follow in the order they came. */
    public void setNodeOrder(String[] nodeOrder) {
        this.nodeOrder = nodeOrder;
    }

    public static class OutputHierarchy {
        private final List<OutputNode> outputNodes = new ArrayList<>();
        private final List<OutputError> outputErrors = new ArrayList<>();
        private final List<String> messages = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        /**
         * Left null unless set, in which case toJson reports the number of top-level nodes as the
         * total.
         */
        private Integer total;
        /**
         * Only stored and read back; none of the rendering in this class looks at it.
         */
        private boolean isSensitive;

        public void addNode(OutputNode node) {
            outputNodes.add(node);
        }

        public void addError(OutputError error) {
            outputErrors.add(error);
        }

        public void addMessage(String message) {
            messages.add(message);
        }

        public void addWarning(String warning) {
            warnings.add(warning);
        }

        public List<OutputNode> getOutputNodes() {
            return outputNodes;
        }

        public List<OutputError> getOutputErrors() {
            return outputErrors;
        }

        public List<String> getMessages() {
            return messages;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        /** Marks output that holds secrets, such as keys. */
        public void setIsSensitive(boolean isSensitive) {
            this.isSensitive = isSensitive;
        }

        public boolean isSensitive() {
            return isSensitive;
        }

        public static class OutputNode {
            private String name;
            private Object value;
            private List<OutputNode> children = new ArrayList<>();
            private final List<OutputNode> peers = new ArrayList<>();
            /**
             * When set, toJson renders an array even if the node has no peers.
             */
            private boolean treatSingleChildAsPeer;

            public OutputNode() {
            }

            public OutputNode(String name) {
                this.name = name;
            }

            public OutputNode(String name, Object value) {
                this.name = name;
                this.value = value;
            }

            /** The output version is taken for the callers' sake; every version renders alike. */
            public OutputNode(String name, Object value, int version) {
                this(name, value);
            }

            /**
             * The version and asBoolean arguments are ignored; the boolean is stored boxed and
             * renders as a JSON true or false.
             */
            public OutputNode(String name, boolean value, int version, boolean asBoolean) {
                this(name, value);
            }

            public OutputNode(String name, boolean value, int version, boolean asBoolean,
                              boolean singleChildAsPeer) {
                this(name, value);
                this.treatSingleChildAsPeer = singleChildAsPeer;
            }

            /** A child under a name already present becomes a peer of the first one. */
            public void addChild(OutputNode child) {
                // Nameless children never merge. Adding two children named "vol" gives one child
                // "vol" with one peer, rendered as "vol": [first, second].
                if (child.name != null) {
                    for (OutputNode existing : children) {
                        if (child.name.equals(existing.name)) {
                            existing.addPeer(child);
                            return;
                        }
                    }
                }
                children.add(child);
            }

            public void addNode(OutputNode child) {
                addChild(child);
            }

            public void addPeer(OutputNode peer) {
                peers.add(peer);
            }

            public List<OutputNode> getPeers() {
                return peers;
            }

            public List<OutputNode> getChildren() {
                return children;
            }

            public void setChildren(List<OutputNode> children) {
                // Null is replaced by an empty list so that addChild and ownJson can iterate
                // without a check.
                this.children = children == null ? new ArrayList<>() : children;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public Object getValue() {
                return value;
            }

            public void setValue(Object value) {
                this.value = value;
            }

            public void setTreatSingleChildAsPeer(boolean treatSingleChildAsPeer) {
                this.treatSingleChildAsPeer = treatSingleChildAsPeer;
            }

            public String toJSONString() {
                return toJson().toString();
            }

            JsonNode toJson() {
                // The node contributes its own element when it has a value or children, or when it
                // has no peers. A bare node holding two peers therefore renders as an array of
                // just those two. A flagged node with no peers renders as a one-element array.
                boolean hasOwn = value != null || !children.isEmpty() || peers.isEmpty();
                if (peers.isEmpty() && !treatSingleChildAsPeer) {
                    return ownJson();
                }
                ArrayNode array = JSON.arrayNode();
                if (hasOwn) {
                    array.add(ownJson());
                }
                for (OutputNode peer : peers) {
                    // Each peer goes through ownJson, so that peer's own peers and its
                    // single-child flag take no part in the output.
                    array.add(peer.ownJson());
                }
                return array;
            }

            private JsonNode ownJson() {
                // A value is rendered only when there are no children; a node that has both shows
                // only its children.
                if (children.isEmpty()) {
                    return valueJson(value);
                }
                ObjectNode object = JSON.objectNode();
                for (OutputNode child : children) {
                    // A nameless child gets the key "", and ObjectNode.set replaces an existing
                    // key, so of several nameless children only the last remains.
                    object.set(child.name == null ? "" : child.name, child.toJson());
                }
                return object;
            }

            private static JsonNode valueJson(Object value) {
                if (value == null) {
                    // A node with neither value nor children renders as {}.
                    return JSON.objectNode();
                } else if (value instanceof OutputNode) {
                    return ((OutputNode) value).toJson();
                } else if (value instanceof JSONObject || value instanceof JSONArray) {
                    try {
                        // org.json values are reparsed from their text into Jackson trees; if that
                        // parse fails, the text itself is used as a string.
                        return MAPPER.readTree(value.toString());
                    } catch (JsonProcessingException e) {
                        return JSON.textNode(value.toString());
                    }
                } else if (value instanceof byte[]) {
                    return JSON.textNode(Base64.getEncoder().encodeToString((byte[]) value));
                } else if (value instanceof Collection) {
                    ArrayNode array = JSON.arrayNode();
                    ((Collection<?>) value).forEach(v -> array.add(valueJson(v)));
                    return array;
                } else if (value instanceof Integer || value instanceof Long
                        || value instanceof Short || value instanceof Byte) {
                    // Whole-number types are written as long; any other Number goes through
                    // doubleValue, so a Float 1.5f renders as 1.5.
                    return JSON.numberNode(((Number) value).longValue());
                } else if (value instanceof Number) {
                    return JSON.numberNode(((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    return JSON.booleanNode((Boolean) value);
                } else if (value instanceof Date) {
                    // A Date is written as Date.toString text, not as milliseconds.
                    return JSON.textNode(value.toString());
                }
                // Strings, enums and every other type are rendered through String.valueOf.
                return JSON.textNode(String.valueOf(value));
            }
        }

        public static class OutputError {
            private final int errorCode;
            private final String errorDescription;
            private String field;
            private String fieldValue;
            private boolean propagateErrorSupport;

            public OutputError(int errorCode, String errorDescription) {
                this.errorCode = errorCode;
                this.errorDescription = errorDescription;
            }

            public int getErrorCode() {
                return errorCode;
            }

            public String getErrorDescription() {
                return errorDescription;
            }

            /** The parameter the error is about. */
            public OutputError setField(String field) {
                this.field = field;
                return this;
            }

            public OutputError setFieldValue(String fieldValue) {
                this.fieldValue = fieldValue;
                return this;
            }

            /** Marks an error that a caller running this command passes on as its own. */
            public OutputError setPropagateErrorSupport(boolean propagateErrorSupport) {
                this.propagateErrorSupport = propagateErrorSupport;
                return this;
            }

            @Override
            public String toString() {
                // This is the form each error takes on its own line in the text rendering.
                return "ERROR (" + errorCode + ") -  " + errorDescription;
            }

            JsonNode toJson() {
                ObjectNode object = JSON.objectNode();
                // The field keys appear only when set, and the propagate flag is never rendered.
                object.put("id", errorCode);
                object.put("desc", errorDescription);
                if (field != null) {
                    object.put("field", field);
                }
                if (fieldValue != null) {
                    object.put("fieldValue", fieldValue);
                }
                return object;
            }
        }
    }

    private ObjectNode toJson() {
        ObjectNode root = JSON.objectNode();
        // The rendering time is taken on each call, so two renderings of the same output differ in
        // this field.
        root.put("timestamp", System.currentTimeMillis());
        OutputHierarchy out = output == null ? new OutputHierarchy() : output;
        // The status is "ERROR" as soon as one error is recorded; messages and warnings never
        // change it.
        root.put("status", out.outputErrors.isEmpty() ? "OK" : "ERROR");
        ArrayNode data = JSON.arrayNode();
        for (OutputHierarchy.OutputNode node : out.outputNodes) {
            // A nameless node's JSON goes into "data" directly. In text, an object becomes a row
            // with its children as columns, and anything else becomes a line.
            if (node.name == null) {
                data.add(node.toJson());
            } else if (node.value == null && node.children.isEmpty() && node.peers.isEmpty()) {
                // a name alone is a line of text
                data.add(node.name);
            } else {
                // A named node is wrapped as {name: json}; in text it becomes a row with a single
                // column of that name.
                data.add(JSON.objectNode().set(node.name, node.toJson()));
            }
        }
        // Without setTotal, the count includes every top-level node, text lines among them.
        root.put("total", out.total != null ? out.total : out.outputNodes.size());
        root.set("data", data);
        addStrings(root, "messages", out.messages);
        addStrings(root, "warnings", out.warnings);
        if (!out.outputErrors.isEmpty()) {
            // The errors key appears only when at least one error exists.
            ArrayNode errors = root.putArray("errors");
            out.outputErrors.forEach(e -> errors.add(e.toJson()));
        }
        return root;
    }

    private static void addStrings(ObjectNode root, String name, List<String> strings) {
        if (!strings.isEmpty()) {
            ArrayNode array = root.putArray(name);
            strings.forEach(array::add);
        }
    }

    public String toJSONString() {
        return toJson().toString();
    }

    public String toPrettyString() {
        return toPrettyStringStatic(toJSONString());
    }

    public static String toPrettyStringStatic(String json) {
        try {
            // Reparses the compact JSON and writes it indented; on a parse failure the input is
            // returned unchanged.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(MAPPER.readTree(json));
        } catch (JsonProcessingException e) {
            return json;
        }
    }

    /**
     * The text rendering: lines of text, then the data as a table with a column for each name,
     * nested values as JSON, then the messages, warnings and errors, one a line.
     */
    @Override
    public String toString() {
        return toString(true);
    }

    /** The text rendering, with or without the table's header line. */
    public String toString(boolean header) {
        // Cells come from the JSON tree, so text shows values as JSON renders them, such as bytes
        // in Base64.
        ObjectNode root = toJson();
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> rows = new ArrayList<>();
        Set<String> columns = new LinkedHashSet<>();
        // nodeOrder names come first; the LinkedHashSet keeps the first position of each name, so
        // later rows cannot move them.
        if (nodeOrder != null) {
            columns.addAll(Arrays.asList(nodeOrder));
        }
        for (JsonNode element : root.get("data")) {
            Map<String, String> row = new LinkedHashMap<>();
            // Text lines are appended as they are met, and the table is appended after the loop,
            // so every line precedes the table even when it sat between rows in "data".
            if (!element.isObject()) {
                sb.append(text(element)).append('\n');
                continue;
            }
            element.fields().forEachRemaining(f -> row.put(f.getKey(), text(f.getValue())));
            columns.addAll(row.keySet());
            rows.add(row);
        }
        // Drops columns that no row has, including names from nodeOrder that never occur.
        columns.removeIf(c -> rows.stream().noneMatch(r -> r.containsKey(c)));
        if (!rows.isEmpty()) {
            Map<String, Integer> widths = new LinkedHashMap<>();
            for (String c : columns) {
                // The width is the longest of the header and all cells; "name" with cells "a" and
                // "volume1" gets width 7.
                int w = c.length();
                for (Map<String, String> r : rows) {
                    w = Math.max(w, r.getOrDefault(c, "").length());
                }
                widths.put(c, w);
            }
            if (header) {
                // Passing a null row makes each cell the column name itself.
                appendRow(sb, widths, null);
            }
            rows.forEach(r -> appendRow(sb, widths, r));
        }
        for (String name : new String[] {"messages", "warnings"}) {
            if (root.has(name)) {
                root.get(name).forEach(m -> sb.append(m.asText()).append('\n'));
            }
        }
        if (output != null) {
            // Errors come from the hierarchy in OutputError.toString form, after the messages and
            // warnings.
            output.outputErrors.forEach(e -> sb.append(e).append('\n'));
        }
        return sb.toString();
    }

    private static String text(JsonNode node) {
        // Value nodes print without JSON quotes, while arrays and objects print as compact JSON.
        return node.isValueNode() ? node.asText() : node.toString();
    }

    private static void appendRow(StringBuilder sb, Map<String, Integer> widths, Map<String, String> row) {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, Integer> c : widths.entrySet()) {
            String cell = row == null ? c.getKey() : row.getOrDefault(c.getKey(), "");
            // Each cell is left-aligned to its width plus 2; a width of 7 uses "%-9s".
            line.append(String.format("%-" + (c.getValue() + 2) + "s", cell));
        }
        // Stripping removes the padding after the last cell, so lines carry no trailing spaces.
        sb.append(line.toString().stripTrailing()).append('\n');
    }
}
