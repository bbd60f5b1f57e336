/*
 * Holds one Android test asserting 1 equals 1, which always passes.
 */
package edu.umich.imlc.test;

import android.test.AndroidTestCase;

import junit.framework.Assert;

public class PassesTest extends AndroidTestCase {
    public void testPasses() throws Throwable{
        Assert.assertEquals("Equals", 1, 1);
    }
}
