/*
 * Exercises OchInstanceCommands.validateMultipartValues, which takes a supplied flag and a value
 * for the part size and for the concurrency cap, and throws CLIProcessingException when a supplied
 * value is out of range. The accept helpers pass one value and mark the other as not supplied, so
 * only one check runs. The reject helper requires the exception and a message fragment, which
 * tells the size failure apart from the concurrency failure.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIProcessingException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Pins the explicit-multipart-argument validation: a part-size override is accepted only in
 * [MIN_SIZE, MAX_SIZE], and the concurrency cap, when given, must lie in [1, MAX_CONCURRENCY].
 * A value the operator did not supply is not checked.
 */
public class OchMultipartValidationTest
{
    /**
     * MB is 1048576 bytes, so MIN_SIZE is 5242880 and MAX_SIZE is 5368709120. The long arithmetic
     * matters because that maximum does not fit in an int.
     */
    private static final long MB = 1024L * 1024L;
    private static final long MIN_SIZE = 5L * MB;
    private static final long MAX_SIZE = 5L * 1024L * MB;
    /**
     * Kept equal to the upper bound quoted in the expected "must be between 1 and 10000" message.
     */
    private static final int MAX_CONCURRENCY = 10000;

    private static void acceptSize(long size) throws Exception
    {
        OchInstanceCommands.validateMultipartValues(true, size, false, 0);
    }

    private static void acceptConcurrency(int n) throws Exception
    {
        OchInstanceCommands.validateMultipartValues(false, 0, true, n);
    }

    /**
     * Assert.fail throws an AssertionError, which is not caught here, so a missing rejection fails
     * the test. String.valueOf turns a null message into "null", so the contains check fails with
     * a readable message.
     */
    private static void reject(boolean sizeGiven, long size, boolean concurrencyGiven, int n,
                               String expectedFragment)
    {
        try
        {
            OchInstanceCommands.validateMultipartValues(sizeGiven, size, concurrencyGiven, n);
            Assert.fail("expected rejection of size=" + size + " concurrency=" + n);
        }
        catch (CLIProcessingException e)
        {
            String message = String.valueOf(e.getMessage());
            Assert.assertTrue("expected \"" + expectedFragment + "\" in: " + message,
                    message.contains(expectedFragment));
        }
    }

    @Test
    public void acceptsAPartSizeOnBothBoundaries() throws Exception
    {
        acceptSize(MIN_SIZE);
        acceptSize(MAX_SIZE);
        // 100 MB is an interior value, so this checks more than the two edges.
        acceptSize(100L * MB);
    }

    @Test
    public void rejectsAPartSizeBelowTheS3Floor()
    {
        // 5 is a byte count far below the floor, and MIN_SIZE - 1 = 5242879 is the largest
        // rejected size.
        reject(true, 5, false, 0, "outside what S3 accepts for a part");
        reject(true, MIN_SIZE - 1, false, 0, "outside what S3 accepts for a part");
    }

    @Test
    public void rejectsAPartSizeAboveTheS3Ceiling()
    {
        reject(true, MAX_SIZE + 1, false, 0, "outside what S3 accepts for a part");
    }

    @Test
    public void rejectsZeroPartSize()
    {
        reject(true, 0, false, 0, "outside what S3 accepts for a part");
    }

    @Test
    public void ignoresPartSizeWhenTheOperatorDidNotSupplyIt() throws Exception
    {
        // Values that were not supplied are not checked.
        OchInstanceCommands.validateMultipartValues(false, 0, false, 0);
    }

    @Test
    public void acceptsConcurrencyOnBothBoundaries() throws Exception
    {
        acceptConcurrency(1);
        acceptConcurrency(10);
        acceptConcurrency(MAX_CONCURRENCY);
    }

    @Test
    public void rejectsZeroConcurrency()
    {
        reject(false, 0, true, 0, "must be between 1 and 10000");
    }

    @Test
    public void rejectsNegativeConcurrency()
    {
        reject(false, 0, true, -1, "must be between 1 and 10000");
    }

    @Test
    public void rejectsConcurrencyAboveThePartCeiling()
    {
        reject(false, 0, true, MAX_CONCURRENCY + 1, "must be between 1 and 10000");
        // A cap of 100000, far above the limit, must produce a message containing "can never be
        // reached". The cap of 10001 above is checked only for the range text.
        reject(false, 0, true, 100000, "can never be reached");
    }

    @Test
    public void ignoresConcurrencyWhenTheOperatorDidNotSupplyIt() throws Exception
    {
        OchInstanceCommands.validateMultipartValues(true, 100L * MB, false, 0);
    }

    @Test
    public void validatesSizeAndConcurrencyTogether() throws Exception
    {
        OchInstanceCommands.validateMultipartValues(true, 100L * MB, true, 16);
        // Each bad value is still caught when the other value is valid, so neither check hides the
        // other.
        reject(true, 100L * MB, true, 0, "must be between 1 and 10000");  // bad N, good size
        reject(true, 5, true, 16, "outside what S3 accepts for a part");  // good N, bad size
    }
}
