// Stand-in for the cluster's login tool, written for this project: its generateticket command. It
// asks the cluster's master server for a ticket of a type for a user and writes it to a ticket file
// as the security commands do (the cluster name, a space, the encoded ticket and a new line).
package com.galvitor.login;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapRLogin {
    private static final List<String> OPTIONS = List.of("type", "out", "user", "cluster", "print");

    private MapRLogin() {
    }

    /**
     * Runs "generateticket -type type -out file -user user [-cluster cluster]" (-print is taken and
     * left to the caller). IllegalArgumentException for a wrong command line; IOException when the
     * server gives no ticket or the file can't be written.
     */
    public static void execute(String[] args) throws Exception {
        if (args.length == 0 || !args[0].equals("generateticket")) {
            throw new IllegalArgumentException("unknown login command " + (args.length == 0 ? "" : args[0]));
        }
        Map<String, String> opts = new HashMap<>();
        for (int i = 1; i < args.length; i += 2) {
            String name = args[i].startsWith("-") ? args[i].substring(1) : args[i];
            if (!OPTIONS.contains(name) || i + 1 == args.length) {
                throw new IllegalArgumentException("invalid option " + args[i]);
            }
            opts.put(name, args[i + 1]);
        }
        for (String required : List.of("type", "out", "user")) {
            if (!opts.containsKey(required)) {
                throw new IllegalArgumentException("missing -" + required);
            }
        }
        String cluster = opts.containsKey("cluster") ? opts.get("cluster")
                : CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        CLDBProto.GenerateTicketReq req = CLDBProto.GenerateTicketReq.newBuilder()
                .setUserName(opts.get("user")).setTicketType(opts.get("type")).build();
        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.GenerateTicketProc.getNumber(),
                req, CLDBProto.GenerateTicketResp.class);
        if (data == null) {
            throw new IOException("no answer from cluster " + cluster);
        }
        CLDBProto.GenerateTicketResp resp = CLDBProto.GenerateTicketResp.parseFrom(data);
        if (resp.getStatus() != 0 || !resp.hasTicketAndKey()) {
            throw new IOException("cluster " + cluster + " gave no ticket, status " + resp.getStatus()
                    + (resp.hasErrMsg() ? ": " + resp.getErrMsg() : ""));
        }
        MutableInt err = new MutableInt();
        byte[] encoded = Security.EncodeDataForWritingToKeyFile(resp.getTicketAndKey().toByteArray(), err);
        Files.writeString(Paths.get(opts.get("out")),
                cluster + " " + new String(encoded, StandardCharsets.US_ASCII) + "\n");
    }
}
