// Stand-in for the JSON database client's table helper, written for this project: a JSON table's
// column family holds the fields under its JSON path (the default family, path "", all others),
// and a field is kept as the family's name and its path below the family's.
package com.galvitor.db.impl;

import java.util.ArrayList;
import java.util.List;

import org.ojai.FieldPath;

import com.galvitor.fs.proto.Dbserver;

public class MapRDBTableImplHelper {

    /** The field paths a column list "a.b,c" names, each once, in order; null for null. */
    public static List<String> getColumnFamiliesList(String columns) {
        if (columns == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String c : columns.split(",")) {
            if (!c.trim().isEmpty() && !list.contains(c.trim())) {
                list.add(c.trim());
            }
        }
        return list;
    }

    /**
     * "family:qualifier" for a field path: the family whose JSON path is the longest one the field
     * lies under, and the field's path below it ("family" alone for the family's own path).
     */
    public static String jsonPathToCfQualifier(String jsonPath, List<Dbserver.ColumnFamilyAttr> families) {
        String field = FieldPath.parseFrom(jsonPath).asPathString();
        Dbserver.ColumnFamilyAttr best = null;
        for (Dbserver.ColumnFamilyAttr cf : families) {
            String p = cf.getJsonFamilyPath();
            if ((p.isEmpty() || field.equals(p) || field.startsWith(p + "."))
                    && (best == null || p.length() > best.getJsonFamilyPath().length())) {
                best = cf;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No column family holds " + jsonPath);
        }
        String p = best.getJsonFamilyPath();
        String rest = p.isEmpty() ? field : field.substring(Math.min(field.length(), p.length() + 1));
        return rest.isEmpty() ? best.getSchFamily().getName() : best.getSchFamily().getName() + ":" + rest;
    }

    /** The field path of a family's qualifier (of the family itself for a null qualifier). */
    public static FieldPath cfQualifierToJsonPathByColumnFamily(String family, String qualifier,
            List<Dbserver.ColumnFamily> families) {
        String base = "";
        for (Dbserver.ColumnFamily cf : families) {
            if (cf.getName().equals(family)) {
                base = cf.getJsonPath();
            }
        }
        if (qualifier == null || qualifier.isEmpty()) {
            return base.isEmpty() ? FieldPath.EMPTY : FieldPath.parseFrom(base);
        }
        return FieldPath.parseFrom(base.isEmpty() ? qualifier : base + "." + qualifier);
    }
}
