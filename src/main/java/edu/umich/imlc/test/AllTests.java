/*
 * Builds a JUnit suite named after this class that runs only PassesTest's tests.
 */
package edu.umich.imlc.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {
    public static Test suite() {
      TestSuite suite = new TestSuite(AllTests.class.getName());
      suite.addTestSuite(PassesTest.class);
      return suite;
    }
}
