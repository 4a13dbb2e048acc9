// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.AssertUtil.
package com.garnolor.dqc.commons.util;

/**
 * Argument and state checks. A null that must not be null fails with a NullPointerException
 * carrying the message, any other failed check with an IllegalStateException.
 */
public final class AssertUtil {

    private AssertUtil() {
    }

    public static void assertNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    public static void assertNull(Object value, String message) {
        if (value != null) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Fails for a null array as well as for an array holding a null item.
     */
    public static void assertNoNullInArray(Object[] array, String message) {
        assertNotNull(array, message);
        for (Object item : array) {
            assertNotNull(item, message);
        }
    }
}
