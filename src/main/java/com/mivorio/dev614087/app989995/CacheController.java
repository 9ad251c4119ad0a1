/*
 * Lets screens update a cache item by its key, fname: its state, its progress in percent with or
 * without a state change, and its offline flag.
 */
package com.mivorio.dev614087.app989995;

/** What the screens may change on the items of the offline cache. */
public interface CacheController {
    void setItemStatus(String fname, CacheItem.CacheState state);

    void setItemProgressStatus(String fname, int progressPercentage, CacheItem.CacheState state);

    void setItemProgress(String fname, int progressPercentage);

    /** Marks the item kept for offline play, or not. */
    void setItemFlag(String fname, boolean flag);
}
