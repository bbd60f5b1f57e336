// Stand-in for android.test.AndroidTestCase (the android.test.base library, not in android-all):
// a plain junit TestCase.
package android.test;

/**
 * Unlike android.test.AndroidTestCase, this stub has no getContext or setContext.
 */
public class AndroidTestCase extends junit.framework.TestCase {
}
