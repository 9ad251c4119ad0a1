/*
 * Has a single method, so a lambda or a method reference can implement it.
 */
package com.mivorio.dev614087.app989995;

/** Told when a cached item's state changes. */
public interface StatusListener {
    void onStatusChanged(String fname, CacheItem.CacheState state);
}
