/*
 * Contract for paged listing. ListCommand's list calls buildNextRequest, sendRequest and
 * processResponse for each page, then hasMore to decide whether to fetch another.
 */
package com.galvitor.cli.common;

import com.google.protobuf.MessageLite;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;

public interface ListIterator {

    public void list(CommandOutput.OutputHierarchy mapOutput) throws CLIProcessingException;

    public boolean hasMore(MessageLite req, MessageLite resp) throws CLIProcessingException;

    public MessageLite buildNextRequest(MessageLite req, MessageLite resp) throws CLIProcessingException;

    public MessageLite sendRequest(MessageLite req) throws CLIProcessingException;

    public void processResponse(CommandOutput.OutputHierarchy output, MessageLite resp) throws CLIProcessingException;
}
