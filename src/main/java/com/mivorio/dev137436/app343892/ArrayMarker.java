package com.mivorio.dev137436.app343892;

/**
 * Marker interface implemented by {@link ItemArray}.
 */
public interface ArrayMarker {
}
