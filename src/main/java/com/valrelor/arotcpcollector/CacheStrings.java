/*
 * Eagerly created singleton that holds fixed log texts for the caches; both are public final
 * fields read through getInstance().
 */
package com.valrelor.arotcpcollector;

public class CacheStrings {
    private static final CacheStrings instance = new CacheStrings();
    public final String REACH_MAX_CACHE_SIZE = "Reached MAX cache size: ";
    public final String THIS_INSTANCE_IS_USED_FOR_MULTIPLE_THREADS = "This instance is used for multiple Threads";

    public static CacheStrings getInstance() {
        return instance;
    }
}
