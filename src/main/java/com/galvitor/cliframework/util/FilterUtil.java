/*
 * Turns -filter values into filter messages for the server and -columns values into a set of field
 * ids. Both match names against a FieldInfo table by long or short name, ignoring case.
 * compileFilter scans each filter string term by term with one pattern, looks up each field, maps
 * the operator, and types the value by the field's class. Unknown fields, bad syntax and numbers
 * that fail to parse raise FilterProcessingException, while getColumns skips names it does not
 * know.
 */
package com.galvitor.cliframework.util;

import com.galvitor.fs.cli.proto.CLIProto;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the -filter and -columns parameters of the list commands against their field tables.
 * A filter is one or more terms such as [hn==node1*] joined by "and" or "or"; the operators are
 * ==, =, !=, <, <=, > and >=.
 */
public class FilterUtil {

    /**
     * Group 1 is the joining word, group 2 the field name, group 3 the operator, and group 4 the
     * value up to the closing bracket with its spaces trimmed. "==" is tried before "=", and "<="
     * before "<", so the longer operator wins.
     */
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:(and|or)\\s*)?\\[\\s*([^\\]=!<>\\s]+)\\s*(==|=|!=|<=|>=|<|>)\\s*([^\\]]*?)\\s*\\]\\s*",
            Pattern.CASE_INSENSITIVE);

    public static <T> List<CLIProto.Filter> compileFilter(Map<T, FieldInfo> table, List<String> filterStrings)
            throws FilterProcessingException {
        List<CLIProto.Filter> filters = new ArrayList<>();
        for (String given : filterStrings) {
            // a single term may stand without its brackets
            String filterString = given.trim().startsWith("[") ? given : "[" + given + "]";
            Matcher m = TERM.matcher(filterString);
            int end = 0;
            while (end < filterString.length()) {
                // Each term must start exactly where the last one ended, so stray text between
                // terms fails, and every term after the first needs "and" or "or". Example:
                // "[hn==node1*]and[svc==cldb]" yields two terms, the second with group 1 "and".
                // Every match takes up a bracket pair, so end always moves forward.
                if (!m.find(end) || m.start() != end || (end > 0 && m.group(1) == null)) {
                    throw new FilterProcessingException("Invalid filter: " + filterString);
                }
                FieldInfo field = findField(table, m.group(2));
                if (field == null) {
                    throw new FilterProcessingException("Unknown field in filter: " + m.group(2));
                }
                // A term with no joining word, such as the first one, is sent as AND. "==" and "="
                // both reach the default and become EqualTo.
                filters.add(CLIProto.Filter.newBuilder()
                        .setFieldId(field.getId())
                        .setFieldOp(toFieldOp(m.group(3)))
                        .setFieldVal(toFieldVal(field, m.group(4)))
                        .setFilterOp("or".equalsIgnoreCase(m.group(1)) ? CLIProto.FilterOp.OR : CLIProto.FilterOp.AND)
                        .build());
                end = m.end();
            }
        }
        return filters;
    }

    /** The ids of the named columns, comma separated; "all" names every field of the table. */
    public static <T> BitSet getColumns(Map<T, FieldInfo> table, String columns) {
        BitSet bits = new BitSet();
        // Names are trimmed, and "all" may be mixed with other names. Unknown names are dropped
        // without error, so "hn, foo" sets only the id of hn.
        for (String name : columns.split(",")) {
            if (name.trim().equalsIgnoreCase("all")) {
                table.values().forEach(f -> bits.set(f.getId()));
                continue;
            }
            FieldInfo field = findField(table, name.trim());
            if (field != null) {
                bits.set(field.getId());
            }
        }
        return bits;
    }

    /**
     * Returns the first field, in the map's iteration order, whose long or short name equals the
     * given name ignoring case, or null if there is none.
     */
    private static <T> FieldInfo findField(Map<T, FieldInfo> table, String name) {
        for (FieldInfo field : table.values()) {
            if (name.equalsIgnoreCase(field.getLongName()) || name.equalsIgnoreCase(field.getShortName())) {
                return field;
            }
        }
        return null;
    }

    private static CLIProto.FieldOp toFieldOp(String op) {
        switch (op) {
            case "!=": return CLIProto.FieldOp.NotEqualTo;
            case "<": return CLIProto.FieldOp.LessThan;
            case "<=": return CLIProto.FieldOp.LessThanOrEqualTo;
            case ">": return CLIProto.FieldOp.GreaterThan;
            case ">=": return CLIProto.FieldOp.GreaterThanOrEqualTo;
            default: return CLIProto.FieldOp.EqualTo;
        }
    }

    /**
     * Integer and long values must parse in full or the term fails. A boolean field takes "true"
     * in any case, or "1", as true, and anything else as false. Other types pass the text through,
     * wildcards included.
     */
    private static CLIProto.FieldVal toFieldVal(FieldInfo field, String value) throws FilterProcessingException {
        CLIProto.FieldVal.Builder val = CLIProto.FieldVal.newBuilder();
        Class<?> type = field.getFieldType();
        try {
            if (type == Integer.class || type == int.class) {
                val.setValSignedInteger32(Integer.parseInt(value));
            } else if (type == Long.class || type == long.class) {
                val.setValSignedInteger64(Long.parseLong(value));
            } else if (type == Boolean.class || type == boolean.class) {
                val.setValBool(Boolean.parseBoolean(value) || value.equals("1"));
            } else if (type == Double.class || type == Float.class || type == double.class) {
                val.setValDouble(Double.parseDouble(value));
            } else {
                val.setValString(value);
            }
        } catch (NumberFormatException e) {
            throw new FilterProcessingException("Invalid value " + value + " for field " + field.getLongName());
        }
        return val.build();
    }
}
