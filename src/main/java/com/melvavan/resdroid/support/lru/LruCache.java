package com.melvavan.resdroid.support.lru;

/**
 * The least-recently-used cache of the support library, under the name resdroid uses.
 */
public class LruCache<K, V> extends android.support.v4.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
