/*
 * Expects AllTests.suite() to run one test with no failures, while FailsTest, run alone in its own
 * TestSuite, gives one failure, so FailsTest must stay out of the suite.
 */
package edu.umich.imlc.test;

import static org.junit.Assert.assertEquals;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.Test;

public class AllTestsTest {
    @Test
    public void suiteRunsPassesTestAndFailsTestFailsAlone() {
        TestResult suite = new TestResult();
        AllTests.suite().run(suite);
        assertEquals(1, suite.runCount());
        assertEquals(0, suite.failureCount());

        TestResult fails = new TestResult();
        new TestSuite(FailsTest.class).run(fails);
        assertEquals(1, fails.failureCount());
    }
}
