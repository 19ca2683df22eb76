package com.galvitor.cliframework.base;

import java.nio.charset.StandardCharsets;

/**
 * Output that is plain text, such as what a shell command printed.
 */
public class TextCommandOutput extends CommandOutput {

    private final String text;

    public TextCommandOutput(byte[] text) {
        this.text = text == null ? "" : new String(text, StandardCharsets.UTF_8);
    }

    @Override
    public String toJSONString() {
        CommandOutput asNodes = new CommandOutput(new OutputHierarchy());
        asNodes.getOutput().addMessage(text);
        return asNodes.toJSONString();
    }

    @Override
    public String toPrettyString() {
        return text;
    }

    /** The text as it is: it has no header line. */
    @Override
    public String toString(boolean header) {
        return text;
    }
}
