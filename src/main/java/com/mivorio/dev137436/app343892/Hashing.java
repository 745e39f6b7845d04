package com.mivorio.dev137436.app343892;

import java.util.Arrays;

public final class Hashing {
    /**
     * Mixes the seed with Arrays.hashCode(items), so arrays that Arrays.equals calls equal (two
     * nulls included) hash alike for the same seed.
     */
    public static int hashOf(int seed, Object[] items) {
        return 31 * seed + Arrays.hashCode(items);
    }
}
