// Stand-in for the cluster client library's access-control expression helper, written for this
// project. An expression (ACE) is built from the terms p (everyone), u:<user>, g:<group> and
// r:<role>, joined by ! (not), & (and), | (or) and parentheses; ! binds tighter than &, and &
// tighter than |. The servers keep it in postfix form: its terms and operators in postfix order,
// one space between each, e.g. "u:alice g:staff u:bob ! & |" for "u:alice | g:staff & !u:bob".
package com.galvitor.baseutils.utils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class AceHelper {

    /** A command whose parameters give a table's access-control expressions. */
    public interface DBPermission {
        /** The value given for a parameter, or null. */
        String getCliParam(String key) throws java.io.IOException;
    }

    /** The postfix form of an infix expression; IOException where it is not well formed. */
    public static String toPostfix(String infix) throws IOException {
        Parser p = new Parser(infix);
        if (p.atEnd()) {
            throw new IOException("Empty expression");
        }
        p.or();
        if (!p.atEnd()) {
            throw p.fault("unexpected '" + infix.charAt(p.pos) + "'");
        }
        return String.join(" ", p.out);
    }

    /**
     * The infix form of a postfix expression, with parentheses only where the operators' binding
     * needs them ("" for an empty one); IOException where it is not well formed.
     */
    public static String toInfix(String postfix) throws IOException {
        if (postfix.trim().isEmpty()) {
            return "";
        }
        Deque<String> text = new ArrayDeque<>();
        Deque<Integer> binding = new ArrayDeque<>(); // 3 term or !, 2 &, 1 |
        for (String token : postfix.trim().split("\\s+")) {
            if (token.isEmpty()) {
                continue;
            }
            if (token.equals("!")) {
                need(text, 1, postfix);
                text.push("!" + wrap(text.pop(), binding.pop(), 3));
                binding.push(3);
            } else if (token.equals("&") || token.equals("|")) {
                need(text, 2, postfix);
                int b = token.equals("&") ? 2 : 1;
                String right = wrap(text.pop(), binding.pop(), b);
                String left = wrap(text.pop(), binding.pop(), b);
                text.push(left + " " + token + " " + right);
                binding.push(b);
            } else if (isTerm(token)) {
                text.push(token);
                binding.push(3);
            } else {
                throw new IOException("Invalid term '" + token + "' in expression '" + postfix + "'");
            }
        }
        if (text.size() != 1) {
            throw new IOException("Malformed expression '" + postfix + "'");
        }
        return text.pop();
    }

    private static void need(Deque<String> stack, int n, String postfix) throws IOException {
        if (stack.size() < n) {
            throw new IOException("Malformed expression '" + postfix + "'");
        }
    }

    private static String wrap(String s, int sBinding, int parentBinding) {
        return sBinding < parentBinding ? "(" + s + ")" : s;
    }

    /** p, or u:, g: or r: followed by a name. */
    static boolean isTerm(String token) {
        if (token.equals("p")) {
            return true;
        }
        return token.length() > 2 && "ugr".indexOf(token.charAt(0)) >= 0 && token.charAt(1) == ':'
                && token.chars().noneMatch(c -> "!&|()".indexOf(c) >= 0 || Character.isWhitespace(c));
    }

    /** Recursive descent over the infix text, writing the postfix tokens to out. */
    private static class Parser {
        final String s;
        int pos;
        final List<String> out = new ArrayList<>();

        Parser(String s) {
            this.s = s == null ? "" : s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean atEnd() {
            skip();
            return pos >= s.length();
        }

        boolean take(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        IOException fault(String what) {
            return new IOException("Invalid expression '" + s + "': " + what + " at position " + pos);
        }

        void or() throws IOException {
            and();
            while (take('|')) {
                and();
                out.add("|");
            }
        }

        void and() throws IOException {
            unary();
            while (take('&')) {
                unary();
                out.add("&");
            }
        }

        void unary() throws IOException {
            if (take('!')) {
                unary();
                out.add("!");
            } else if (take('(')) {
                or();
                if (!take(')')) {
                    throw fault("missing ')'");
                }
            } else {
                skip();
                int start = pos;
                while (pos < s.length() && !Character.isWhitespace(s.charAt(pos))
                        && "!&|()".indexOf(s.charAt(pos)) < 0) {
                    pos++;
                }
                String term = s.substring(start, pos);
                if (term.isEmpty()) {
                    throw fault("a term expected");
                }
                if (!isTerm(term)) {
                    pos = start;
                    throw fault("invalid term '" + term + "'");
                }
                out.add(term);
            }
        }
    }

    /** The command parameter that gives each of a table's access expressions. */
    public static final java.util.Map<com.galvitor.fs.proto.Dbserver.DBAccessType, String> tblPermissionMap =
            dbPermissions("Pack packperm BulkLoad bulkloadperm SplitMerge splitmergeperm CreateRenameFamily "
                    + "createrenamefamilyperm DeleteFamily deletefamilyperm AceAdminAccess adminaccessperm "
                    + "Replication replperm Index indexperm");

    /** The command parameter that gives each default access expression of a table's column families. */
    public static final java.util.Map<com.galvitor.fs.proto.Dbserver.DBAccessType, String> cfDefPermissionMap =
            dbPermissions("Versions defaultversionperm Compression defaultcompressionperm Memory defaultmemoryperm "
                    + "Read defaultreadperm UnmaskedRead defaultunmaskedreadperm Write defaultwriteperm "
                    + "Traverse defaulttraverseperm Append defaultappendperm Encrypt defaultencryptperm");

    /** The command parameter that gives each of a column family's access expressions. */
    public static final java.util.Map<com.galvitor.fs.proto.Dbserver.DBAccessType, String> cfPermissionMap =
            dbPermissions("Versions versionperm Compression compressionperm Memory memoryperm Read readperm "
                    + "UnmaskedRead unmaskedreadperm Write writeperm Traverse traverseperm Append appendperm "
                    + "Encrypt encryptperm");

    /** The command parameter (or column description key) that gives each of a column's access expressions. */
    public static final java.util.Map<com.galvitor.fs.proto.Dbserver.DBAccessType, String> colPermissionMap =
            dbPermissions("Read readperm UnmaskedRead unmaskedreadperm Write writeperm Traverse traverseperm "
                    + "Append appendperm Encrypt encryptperm");

    private static java.util.Map<com.galvitor.fs.proto.Dbserver.DBAccessType, String> dbPermissions(String pairs) {
        java.util.Map<com.galvitor.fs.proto.Dbserver.DBAccessType, String> m =
                new java.util.EnumMap<>(com.galvitor.fs.proto.Dbserver.DBAccessType.class);
        String[] p = pairs.split(" ");
        for (int i = 0; i < p.length; i += 2) {
            m.put(com.galvitor.fs.proto.Dbserver.DBAccessType.valueOf(p[i]), p[i + 1]);
        }
        return java.util.Collections.unmodifiableMap(m);
    }

    /** A column's access expressions from its description, e.g. {"name":"c1","readperm":"u:bob"}. */
    public static ArrayList<com.galvitor.fs.proto.Dbserver.AccessControlExpression> getColumnPermission(
            org.json.JSONObject column) throws IOException {
        ArrayList<com.galvitor.fs.proto.Dbserver.AccessControlExpression> aces = new ArrayList<>();
        for (java.util.Map.Entry<com.galvitor.fs.proto.Dbserver.DBAccessType, String> e : colPermissionMap.entrySet()) {
            if (column.has(e.getValue())) {
                aces.add(dbAce(e.getKey(), column.getString(e.getValue())));
            }
        }
        return aces;
    }

    /** A column's access expressions from the command's parameters. */
    public static ArrayList<com.galvitor.fs.proto.Dbserver.AccessControlExpression> getColumnPermission(
            DBPermission perm) throws IOException {
        ArrayList<com.galvitor.fs.proto.Dbserver.AccessControlExpression> aces = new ArrayList<>();
        for (java.util.Map.Entry<com.galvitor.fs.proto.Dbserver.DBAccessType, String> e : colPermissionMap.entrySet()) {
            String v = perm.getCliParam(e.getValue());
            if (v != null) {
                aces.add(dbAce(e.getKey(), v));
            }
        }
        return aces;
    }

    private static com.galvitor.fs.proto.Dbserver.AccessControlExpression dbAce(
            com.galvitor.fs.proto.Dbserver.DBAccessType type, String infix) throws IOException {
        return com.galvitor.fs.proto.Dbserver.AccessControlExpression.newBuilder().setAccessType(type)
                .setBooleanExpression(com.google.protobuf.ByteString.copyFromUtf8(
                        infix.trim().isEmpty() ? "" : toPostfix(infix)))
                .build();
    }
}
