package com.mivorio.dev137436.app343892;

/**
 * An element held by {@link ItemArray}; its equals, hashCode and toString are the ones ItemArray uses.
 */
public interface ArrayElement {
}
