/*
 * Registers a small tree, an echo group holding a say command, once in the CLICommandFactory
 * singleton. Tests reach it through find, which wraps raw arguments in ProcessedInput and asks the
 * factory for the matching CLIInterface. They cover lookup along the tree, typed values and
 * defaults, validation messages, the text table, and FilterUtil's compilation of filters and
 * column lists against a field table.
 */
package com.galvitor.cliframework.base;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterProcessingException;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cli.proto.CLIProto;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The rules the commands rest on: finding a command, checking its parameters, reading filters and
 * columns, and rendering output as text.
 */
public class CLIFrameworkTest {

    /**
     * Returns one output node whose children are the first value of name, count and force, so each
     * test sees exactly what the parameters parsed to.
     */
    public static class Echo extends CLIBaseClass {
        public Echo(ProcessedInput input, CLICommand cliCommand) {
            super(input, cliCommand);
        }

        @Override
        public CommandOutput executeRealCommand() throws CLIProcessingException {
            CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
            CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
            node.addChild(new CommandOutput.OutputHierarchy.OutputNode("name", getParamTextValue("name", 0)));
            node.addChild(new CommandOutput.OutputHierarchy.OutputNode("count", getParamIntValue("count", 0)));
            node.addChild(new CommandOutput.OutputHierarchy.OutputNode("force", getParamBooleanValue("force", 0)));
            out.addNode(node);
            return new CommandOutput(out);
        }
    }

    /**
     * name is a required text parameter and count an optional integer defaulting to 1; force is an
     * optional boolean defaulting to false that may appear without a value.
     */
    static final CLICommand SAY = new CLICommand("say", "say -name <n> [-count <c>] [-force]", Echo.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put("name", new TextInputParameter("name", "who", true, null))
                    .put("count", new IntegerInputParameter("count", "how often", false, 1))
                    .put("force", new BooleanInputParameter("force", "force", false, false).setIsValueRequired(false))
                    .build(), null);
    static final CLICommand GROUP = new CLICommand("echo", "echo say", CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE, SAY);

    static {
        // The static block runs once per class load, before any test calls find.
        CLICommandFactory.getInstance().register(GROUP);
    }

    private static CLIInterface find(String... args) throws CLIProcessingException {
        return CLICommandFactory.getInstance().getCLI(new ProcessedInput(args));
    }

    @Test
    public void findsCommandsAlongTheTree() throws Exception {
        Assert.assertNull(find("nosuch"));
        Assert.assertNull(find("echo", "shout"));
        // The group alone resolves to its usage-only command, and that command fails validation.
        Assert.assertFalse(find("echo").validateInput());
        Assert.assertEquals("echo say", find("echo", "say", "-name", "x").getCLICommand().getParentCommandNames());
    }

    @Test
    public void readsTypedValuesAndDefaults() throws Exception {
        // Only the first value after -name is read, so b does not show up; -force alone reads as
        // true, and count falls back to 1.
        String json = find("echo", "say", "-name", "a", "b", "-force").executeCommand().toJSONString();
        Assert.assertTrue(json, json.contains("{\"name\":\"a\",\"count\":1,\"force\":true}"));
        // -3 is taken as count's value rather than as a flag, and parameters may come in any
        // order.
        json = find("echo", "say", "-count", "-3", "-name", "a").executeCommand().toJSONString();
        Assert.assertTrue(json, json.contains("\"count\":-3,\"force\":false"));
    }

    @Test
    public void rejectsMissingAndBadParameters() throws Exception {
        // This input has three faults: a non-integer count, an undeclared -colour and no name.
        // Only the first and last messages are checked, and executeCommand still returns output
        // holding them.
        CLIInterface cli = find("echo", "say", "-count", "many", "-colour", "red");
        Assert.assertFalse(cli.validateInput());
        String text = cli.executeCommand().toString();
        Assert.assertTrue(text, text.contains("Invalid value many for parameter count"));
        Assert.assertTrue(text, text.contains("Required parameter missing: name"));
    }

    @Test
    public void rendersTextAsATable() throws Exception {
        String text = find("echo", "say", "-name", "a").executeCommand().toString();
        // Each column is as wide as its longest cell plus two spaces, with the last left unpadded:
        // name is 4 wide, so "a" takes 6 characters, and count is 5 wide, so "1" takes 7.
        Assert.assertEquals("name  count  force\na     1      false\n", text);
    }

    enum Field { host, port }

    @Test
    public void compilesFiltersAndColumns() throws Exception {
        // Each field has an id, a long name, a short name and a value type; filters and columns
        // may use either name and compile to the id.
        Map<Field, FieldInfo> table = ImmutableMap.of(
                Field.host, new FieldInfo(3, "hostname", "hn", String.class),
                Field.port, new FieldInfo(5, "port", "p", Integer.class));
        List<CLIProto.Filter> filters = FilterUtil.compileFilter(table,
                Collections.singletonList("[hn==node1*]or[port>=5660]"));
        Assert.assertEquals(2, filters.size());
        Assert.assertEquals(3, filters.get(0).getFieldId());
        Assert.assertEquals("node1*", filters.get(0).getFieldVal().getValString());
        Assert.assertEquals(CLIProto.FieldOp.GreaterThanOrEqualTo, filters.get(1).getFieldOp());
        Assert.assertEquals(5660, filters.get(1).getFieldVal().getValSignedInteger32());
        Assert.assertEquals(CLIProto.FilterOp.OR, filters.get(1).getFilterOp());
        // An unknown field, a non-integer value for an Integer field, and two terms with no
        // joining operator must each throw.
        for (String bad : Arrays.asList("[nosuch==1]", "[port==abc]", "[hn==a][hn==b]")) {
            try {
                FilterUtil.compileFilter(table, Collections.singletonList(bad));
                Assert.fail(bad);
            } catch (FilterProcessingException expected) {
            }
        }
        // Columns come back as a BitSet of field ids, so hn and port set bits 3 and 5.
        BitSet columns = FilterUtil.getColumns(table, "hn,port");
        Assert.assertEquals("{3, 5}", columns.toString());
    }
}
