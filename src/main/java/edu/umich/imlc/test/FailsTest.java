/*
 * Holds one Android test asserting 1 equals 3, which always fails.
 */
package edu.umich.imlc.test;

import android.test.AndroidTestCase;

import junit.framework.Assert;

public class FailsTest extends AndroidTestCase {
    public void testFails() throws Throwable{
        Assert.assertEquals("Equals", 1, 3);
    }
}
