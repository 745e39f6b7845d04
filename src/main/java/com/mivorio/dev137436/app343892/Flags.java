/*
 * Tests whether the bit with value 8 is set in an int of flags.
 */
package com.mivorio.dev137436.app343892;

public final class Flags {
    static public boolean hasFlag(int flags) {
        return (flags & 8) != 0;
    }
}
