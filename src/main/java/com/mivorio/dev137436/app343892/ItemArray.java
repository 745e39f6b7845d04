/*
 * Holds an array of ArrayElement values with a count of used slots, and gives the class value
 * equality, hashing and a printable form. Equality and hashing both read size and the items array,
 * so two equal instances pass the same inputs to the hash.
 */
package com.mivorio.dev137436.app343892;

import java.util.Arrays;

public final class ItemArray implements ArrayMarker {
	private ArrayElement items[];
	private int size;
	private int capacity;
	
	public ItemArray() {
		this(10);
	}
	
	public ItemArray(int initialCapacity) {
		capacity = initialCapacity;
	}

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Needs an exact class match, so an instance of any other class is never equal.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }

        ItemArray rhs = (ItemArray) obj;
        // Arrays.equals compares the whole arrays element by element, slots past size included,
        // and counts two null arrays as equal.
        return IntEquality.areEqual(size, rhs.size)
               && Arrays.equals(items, rhs.items);
    }

    @Override
    public final int hashCode() {
        return Hashing.hashOf(size + 851, items);
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder(getClass().getName() + "{");
        // Only the first size slots are printed; for example, size 2 gives the class name followed
        // by {0:a, 1:null}.
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result.append(", ");
            }
            if (items[i] == null) {
                result.append(i + ":null");
            } else {
                result.append(i + ":" + items[i].toString());
            }
        }
        result.append("}");
        return result.toString();
    }
}
