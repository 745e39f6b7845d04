package com.mivorio.dev137436.app343892;

public final class IntEquality {
    public static boolean areEqual(int lhs, int rhs) {
        return lhs == rhs;
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(Object lhs, Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }
}
