/*
 * Base for paged list commands. list asks the subclass to build each request from the previous
 * request and response, sends it, and passes each response to processResponse until the subclass's
 * hasMore says to stop. The protected helpers compute the next start and limit window, decide from
 * record counts whether more records remain, and compile a filter parameter into filters.
 */
package com.galvitor.cli.common;

import com.google.protobuf.MessageLite;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterProcessingException;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.IAMServerProto;
import com.galvitor.fs.proto.PolicyServerProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ListCommand extends CLIBaseClass implements ListIterator {

    private static final Logger LOG = Logger.getLogger(ListCommand.class);

    public ListCommand(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * The next window starts right after the records already received and asks for what remains of
     * the original limit, capped at numRecsPerRpc. Example: origStart 0, origLimit 250,
     * numRecsPerRpc 100. After prevStart 0 and prevCount 100, nextStart is 100 and nextLimit is
     * 150, capped to 100. After prevStart 100 and prevCount 100, nextStart is 200 and nextLimit is
     * 50.
     */
    protected CLIProto.Limiter getNextLimiter(int prevStart, int prevCount, int origStart, int origLimit,
            int numRecsPerRpc) {
        int nextStart = prevStart + prevCount;
        int nextLimit = origLimit - (nextStart - origStart);
        if (nextLimit > numRecsPerRpc) {
            nextLimit = numRecsPerRpc;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("getNextLimiter - " +
                    "origStart = " + origStart + ", "
                    + "origLimit = " + origLimit + ", "
                    + "prevCount = " + prevCount + ", "
                    + "numRecsPerRpc = " + numRecsPerRpc + ", "
                    + "nextStart = " + nextStart + ", "
                    + "nextLimit = " + nextLimit
            );
        }
        return CLIProto.Limiter.newBuilder().setStart(
                nextStart).setLimit(nextLimit).build();
    }

    /**
     * Reads only the first value of filterParam. An absent value, "none" or "[id=all]" gives an
     * empty list; anything else is compiled against table, and a compile error becomes a
     * CLIProcessingException with the same message.
     */
    protected <T> List<CLIProto.Filter> getFilters(Map<T, FieldInfo> table, String filterParam) throws CLIProcessingException {
        List<CLIProto.Filter> filters;
        String filterString = getParamTextValue(filterParam, 0);
        if (filterString == null || filterString.equals("none") || filterString.equals("[id=all]")) {
            filters = new ArrayList<>();
        } else {
            try {
                List<String> filterStrings = new ArrayList<>();
                filterStrings.add(filterString);
                filters = FilterUtil.compileFilter(table, filterStrings);
            } catch (FilterProcessingException fpe) {
                throw new CLIProcessingException(fpe.getMessage(), fpe);
            }
        }
        return filters;
    }

    /**
     * A page of zero records always ends paging. Otherwise more records remain while the requested
     * end lies past the last record fetched. Integer.MAX_VALUE means no limit and is used directly
     * as the end, so it is never added to origStart. Example: origStart 0, origLimit 250,
     * prevStart 200, prevCount 50 give an end of 250, which is not greater than 250, so the result
     * is false.
     */
    protected boolean hasMore(int origStart, int origLimit, int prevStart, int prevCount) {
        if (prevCount == 0) {
            LOG.info("[hasMore] Last fetched record count is 0. no more records to fetch");
            return false;
        }
        int endIndex = (origLimit == Integer.MAX_VALUE) ? origLimit : origStart + origLimit;
        return endIndex > (prevStart + prevCount);
    }

    public void list(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        MessageLite req = null;
        MessageLite resp = null;

        // On the first pass, buildNextRequest receives null for both the request and the response.
        do {
            req = buildNextRequest(req, resp);
            resp = sendRequest(req);
            // A null response stops listing with error 10009, with the message chosen by the
            // request type. Pages already processed stay in out.
            if (resp == null) {
                if (req instanceof PolicyServerProto.SecurityPolicyListRequest) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10009,
                            "Couldn't connect to the PolicyServer. Check for PolicyServer"));
                } else if (req instanceof CLDBS3ServerProto.S3DomainListRequest) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10009,
                            "Couldn't connect to the S3 Server."));
                } else if (req instanceof IAMServerProto.RoleListRequest) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10009,
                            "Couldn't connect to the IAM Role Server."));
                } else {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10009,
                            "Couldn't connect to the CLDB service. Check for CLDB process"));
                }
                return;
            }
            processResponse(out, resp);
        } while (hasMore(req, resp));
    }

    /**
     * Called after each processed response with that request and response; returning true sends
     * another request.
     */
    public abstract boolean hasMore(MessageLite req, MessageLite resp) throws CLIProcessingException;

    public abstract MessageLite buildNextRequest(MessageLite req, MessageLite resp) throws CLIProcessingException;

    public abstract MessageLite sendRequest(MessageLite req) throws CLIProcessingException;

    public abstract void processResponse(CommandOutput.OutputHierarchy out, MessageLite resp) throws CLIProcessingException;
}
