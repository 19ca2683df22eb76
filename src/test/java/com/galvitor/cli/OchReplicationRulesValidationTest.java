/*
 * Drives OchInstanceCommands.validateReplicationRules(rules, sourceTag, srcBucket, dstBucket),
 * which accepts a rules document or throws CLIProcessingException. Every case runs once per tag in
 * SOURCES. A rejection must begin with that tag, mention the source bucket, and contain a fragment
 * that names the failure. The cases go from strict JSON syntax, to the required shape (an object
 * whose "rules" is a non-empty array of objects), to each rule's destination.bucket, which must be
 * exactly the mapped bucket.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIProcessingException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Pins down the client-side guards of replication-rules upload: what counts as a well-formed
 * document, and which destination buckets the rules may name.
 */
public class OchReplicationRulesValidationTest
{
    /**
     * The tags are only passed as the source label, and the checks in reject expect them back at
     * the very start of the message.
     */
    private static final String INLINE = "inline rules";
    private static final String FILE = "rules file /tmp/rules.json";

    // Every rejection is expected from both sources alike.
    private static final String[] SOURCES = { INLINE, FILE };

    /**
     * SRC must appear in every error message, and DST is the only destination bucket a rule may
     * name.
     */
    private static final String SRC = "src1";
    private static final String DST = "dst1";

    private static void accept(String rules) throws Exception
    {
        for (String tag : SOURCES)
        {
            OchInstanceCommands.validateReplicationRules(rules, tag, SRC, DST);
        }
    }

    private static void reject(String rules, String expectedFragment)
    {
        for (String tag : SOURCES)
        {
            try
            {
                OchInstanceCommands.validateReplicationRules(rules, tag, SRC, DST);
                // The AssertionError from fail is not a CLIProcessingException, so it escapes the
                // catch and fails the test.
                Assert.fail("expected rejection via " + tag + " of: " + rules);
            }
            catch (CLIProcessingException e)
            {
                String message = String.valueOf(e.getMessage());
                // startsWith requires the label at position 0, not merely somewhere in the text.
                Assert.assertTrue("error should name the source, got: " + message,
                        message.startsWith(tag));
                Assert.assertTrue("error should name the bucket, got: " + message,
                        message.contains(SRC));
                Assert.assertTrue("expected \"" + expectedFragment + "\" in: " + message,
                        message.contains(expectedFragment));
            }
        }
    }

    @Test
    public void acceptsAWellFormedDocument() throws Exception
    {
        accept("{\"rules\":[{\"id\":\"r1\",\"destination\":{\"bucket\":\"" + DST + "\"}}]}");
    }

    @Test
    public void acceptsSurroundingWhitespace() throws Exception
    {
        accept("\n  {\"rules\":[{\"id\":\"r1\",\"destination\":{\"bucket\":\"" + DST + "\"}}]}  \n\n");
    }

    @Test
    public void acceptsSeparatorCharactersInsideStrings() throws Exception
    {
        // Commas and colons quoted inside a value are ordinary string content, not structure.
        accept("{\"rules\":[{\"id\":\"r1\","
                + "\"prefix\":\"a,b:c\",\"destination\":{\"bucket\":\"" + DST + "\"}}]}");
    }

    @Test
    public void acceptsSeveralRules() throws Exception
    {
        accept("{\"rules\":["
                + "{\"id\":\"r1\",\"destination\":{\"bucket\":\"" + DST + "\"}},"
                + "{\"id\":\"r2\",\"destination\":{\"bucket\":\"" + DST + "\"}},"
                + "{\"id\":\"r3\",\"destination\":{\"bucket\":\"" + DST + "\"}}]}");
    }

    @Test
    public void rejectsUnquotedKeys()
    {
        // Unquoted keys, single quotes, '=' separators, comments and trailing commas are
        // lenient-JSON forms, and all of them must fail as plain syntax errors.
        reject("{rules:[{id:\"r1\"}]}", "is not valid JSON");
    }

    @Test
    public void rejectsSingleQuotedStrings()
    {
        reject("{'rules':[{'id':'r1'}]}", "is not valid JSON");
    }

    @Test
    public void rejectsTrailingGarbage()
    {
        // The whole input has to be exactly one JSON value. A parser that stopped after the first
        // complete object would accept this case and the next one.
        reject("{\"rules\":[{\"id\":\"r1\"}]} and then some", "is not valid JSON");
    }

    @Test
    public void rejectsConcatenatedDocuments()
    {
        reject("{\"rules\":[{\"id\":\"r1\"}]}{\"rules\":[{\"id\":\"r2\"}]}", "is not valid JSON");
    }

    @Test
    public void rejectsTruncatedDocument()
    {
        // The outer object is never closed, so the parse runs out of input.
        reject("{\"rules\":[{\"id\":\"r1\"}]", "is not valid JSON");
    }

    @Test
    public void rejectsEqualsInPlaceOfColon()
    {
        reject("{\"rules\"=[{\"id\":\"r1\"}]}", "is not valid JSON");
    }

    @Test
    public void rejectsComments()
    {
        reject("// the rules\n{\"rules\":[{\"id\":\"r1\"}]}", "is not valid JSON");
    }

    @Test
    public void rejectsTrailingComma()
    {
        reject("{\"rules\":[{\"id\":\"r1\"}],}", "is not valid JSON");
    }

    @Test
    public void rejectsEmptyString()
    {
        reject("", "is not valid JSON");
    }

    @Test
    public void rejectsTopLevelArray()
    {
        // A top-level array, a missing "rules" key and a non-array "rules" all share the "must be
        // a JSON object" fragment.
        reject("[{\"id\":\"r1\"}]", "must be a JSON object");
    }

    @Test
    public void rejectsMissingRulesKey()
    {
        reject("{\"notRules\":[{\"id\":\"r1\"}]}", "must be a JSON object");
    }

    @Test
    public void rejectsRulesThatIsNotAnArray()
    {
        reject("{\"rules\":{\"id\":\"r1\"}}", "must be a JSON object");
    }

    @Test
    public void rejectsEmptyRulesArray()
    {
        // A well-formed but empty rules array gets its own message, separate from the shape errors
        // above.
        reject("{\"rules\":[]}", "has an empty \"rules\" array");
    }

    @Test
    public void rejectsNonObjectRuleEntries()
    {
        // Numbers, strings and nested arrays are all rejected as rule entries.
        reject("{\"rules\":[1,2,3]}", "is not a JSON object");
        reject("{\"rules\":[\"r1\"]}", "is not a JSON object");
        reject("{\"rules\":[[{\"id\":\"r1\"}]]}", "is not a JSON object");
    }

    @Test
    public void namesTheIndexOfTheOffendingRule()
    {
        // Indexes are zero-based: the first two entries are objects, and the bare 7 is the third
        // entry, index 2.
        reject("{\"rules\":[{\"id\":\"r1\"},{\"id\":\"r2\"},7]}", "at index 2");
    }

    @Test
    public void rejectsARuleDestinationThatIsNotTheMappedBucket()
    {
        // Anything other than exactly the mapped bucket's name is an error.
        reject("{\"rules\":[{\"id\":\"r1\",\"destination\":{\"bucket\":\"elsewhere\"}}]}",
                "whose destination.bucket is 'elsewhere'");
    }

    @Test
    public void rejectsAnArnDestination()
    {
        // An ARN naming the mapped bucket is rejected too; only the plain bucket name is accepted.
        reject("{\"rules\":[{\"id\":\"r1\",\"destination\":{"
                        + "\"bucket\":\"arn:aws:s3:::" + DST + "\"}}]}",
                "arn:aws:s3:::" + DST);
    }

    @Test
    public void rejectsAMissingRuleDestination()
    {
        // A rule with no destination and a rule with an empty destination object produce the same
        // message.
        reject("{\"rules\":[{\"id\":\"r1\"}]}", "with no destination.bucket");
        reject("{\"rules\":[{\"id\":\"r1\",\"destination\":{}}]}", "with no destination.bucket");
    }

    @Test
    public void namesTheOffendingRuleAmongSeveral()
    {
        // The first two rules are valid. The third names "typo", and because it has an id, the
        // message names it by 'r3'.
        reject("{\"rules\":["
                + "{\"id\":\"r1\",\"destination\":{\"bucket\":\"" + DST + "\"}},"
                + "{\"id\":\"r2\",\"destination\":{\"bucket\":\"" + DST + "\"}},"
                + "{\"id\":\"r3\",\"destination\":{\"bucket\":\"typo\"}}]}",
                "rule 'r3'");
    }

    @Test
    public void namesAnIdLessRuleByIndex()
    {
        // The second rule has no id, so the message falls back to its position, index 1.
        reject("{\"rules\":[{\"destination\":{\"bucket\":\"" + DST + "\"}},"
                + "{\"destination\":{\"bucket\":\"typo\"}}]}", "rule at index 1");
    }
}
