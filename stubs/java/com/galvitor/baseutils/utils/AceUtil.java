// Stand-in for the cluster client library's security policy ACE helper, written for this project.
// A policy holds one ACE per access type; readAces and writeAces are short forms of the same
// expression on several types: readAces on readfile, executefile, readdir, lookupdir, readdb and
// traversedb, writeAces on writefile, addchild, deletechild and writedb.
package com.galvitor.baseutils.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.DBStreamAccessType;
import com.galvitor.fs.proto.Common.FSAccessType;
import com.google.protobuf.ByteString;

public final class AceUtil {
    private static final Set<FSAccessType> READ_FILE = EnumSet.of(FSAccessType.AceRead, FSAccessType.AceExecute,
            FSAccessType.AceReadDir, FSAccessType.AceLookupDir);
    private static final Set<DBStreamAccessType> READ_DB = EnumSet.of(DBStreamAccessType.AceReadDB,
            DBStreamAccessType.AceTraverse);
    private static final Set<FSAccessType> WRITE_FILE = EnumSet.of(FSAccessType.AceWrite, FSAccessType.AceAddChild,
            FSAccessType.AceDeleteChild);
    private static final Set<DBStreamAccessType> WRITE_DB = EnumSet.of(DBStreamAccessType.AceWriteDB);

    private AceUtil() {
    }

    /**
     * Where all the types of readAces (or of writeAces) have one same expression, they are dropped
     * and that expression is kept as readAces (writeAces). A file ACE list left empty is dropped.
     */
    public static Common.SecurityPolicyProperties compactSecurityPolicyAces(Common.SecurityPolicyProperties props) {
        Map<FSAccessType, ByteString> file = new HashMap<>();
        for (Common.FileACE ace : props.getFileAces().getAcesList()) {
            file.put(ace.getAccessType(), ace.getBoolExp());
        }
        Map<DBStreamAccessType, ByteString> db = new HashMap<>();
        for (Common.DBStreamAceEntry ace : props.getDbStreamAcesList()) {
            db.put(ace.getAccessType(), ace.getExpr());
        }
        ByteString read = common(file, db, READ_FILE, READ_DB);
        ByteString write = common(file, db, WRITE_FILE, WRITE_DB);
        if (read == null && write == null) {
            return props;
        }
        Common.SecurityPolicyProperties.Builder b = props.toBuilder().clearDbStreamAces();
        Common.FileACEs.Builder fileAces = Common.FileACEs.newBuilder();
        for (Common.FileACE ace : props.getFileAces().getAcesList()) {
            if (!(read != null && READ_FILE.contains(ace.getAccessType()))
                    && !(write != null && WRITE_FILE.contains(ace.getAccessType()))) {
                fileAces.addAces(ace);
            }
        }
        for (Common.DBStreamAceEntry ace : props.getDbStreamAcesList()) {
            if (!(read != null && READ_DB.contains(ace.getAccessType()))
                    && !(write != null && WRITE_DB.contains(ace.getAccessType()))) {
                b.addDbStreamAces(ace);
            }
        }
        if (fileAces.getAcesCount() > 0) {
            b.setFileAces(fileAces);
        } else {
            b.clearFileAces();
        }
        if (read != null) {
            b.setReadAces(read);
        }
        if (write != null) {
            b.setWriteAces(write);
        }
        return b.build();
    }

    /** The one expression that all the given types hold, or null. */
    private static ByteString common(Map<FSAccessType, ByteString> file, Map<DBStreamAccessType, ByteString> db,
            Set<FSAccessType> fileTypes, Set<DBStreamAccessType> dbTypes) {
        ByteString expr = file.get(fileTypes.iterator().next());
        if (expr == null) {
            return null;
        }
        for (FSAccessType t : fileTypes) {
            if (!expr.equals(file.get(t))) {
                return null;
            }
        }
        for (DBStreamAccessType t : dbTypes) {
            if (!expr.equals(db.get(t))) {
                return null;
            }
        }
        return expr;
    }

    /**
     * readAces and writeAces written out as one ACE per type they stand for; a type that holds an
     * ACE of its own keeps it.
     */
    public static Common.SecurityPolicyProperties expandSecurityPolicyAces(Common.SecurityPolicyProperties props) {
        if (!props.hasReadAces() && !props.hasWriteAces()) {
            return props;
        }
        Set<FSAccessType> fileHeld = EnumSet.noneOf(FSAccessType.class);
        for (Common.FileACE ace : props.getFileAces().getAcesList()) {
            fileHeld.add(ace.getAccessType());
        }
        Set<DBStreamAccessType> dbHeld = EnumSet.noneOf(DBStreamAccessType.class);
        for (Common.DBStreamAceEntry ace : props.getDbStreamAcesList()) {
            dbHeld.add(ace.getAccessType());
        }
        Common.SecurityPolicyProperties.Builder b = props.toBuilder().clearReadAces().clearWriteAces();
        Common.FileACEs.Builder fileAces = props.getFileAces().toBuilder();
        if (props.hasReadAces()) {
            add(b, fileAces, fileHeld, dbHeld, READ_FILE, READ_DB, props.getReadAces());
        }
        if (props.hasWriteAces()) {
            add(b, fileAces, fileHeld, dbHeld, WRITE_FILE, WRITE_DB, props.getWriteAces());
        }
        return b.setFileAces(fileAces).build();
    }

    private static void add(Common.SecurityPolicyProperties.Builder b, Common.FileACEs.Builder fileAces,
            Set<FSAccessType> fileHeld, Set<DBStreamAccessType> dbHeld, Set<FSAccessType> fileTypes,
            Set<DBStreamAccessType> dbTypes, ByteString expr) {
        for (FSAccessType t : fileTypes) {
            if (!fileHeld.contains(t)) {
                fileAces.addAces(Common.FileACE.newBuilder().setAccessType(t).setBoolExp(expr));
            }
        }
        for (DBStreamAccessType t : dbTypes) {
            if (!dbHeld.contains(t)) {
                b.addDbStreamAces(Common.DBStreamAceEntry.newBuilder().setAccessType(t).setExpr(expr));
            }
        }
    }
}
