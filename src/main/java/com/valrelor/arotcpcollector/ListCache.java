/*
 * Keeps released objects in an ArrayList for reuse, up to maxSize entries, logging one warning the
 * first time release finds the list full. get takes the most recently released object, or calls
 * getNew when the list is empty; size counts those getNew calls, while size() returns how many
 * objects are waiting in the list. The base getNew returns null, so subclasses override it to
 * build objects. check logs errors whenever it is called from a thread other than the first one it
 * saw.
 */
package com.valrelor.arotcpcollector;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.localvpn.util.CommonSeps;

public class ListCache<E> {
    private static final String NAME = ":ListCache";
    private final String tag;
    protected final CacheStrings cacheStrings = CacheStrings.getInstance();

    protected final List<E> list = new ArrayList<>();
    public int size;
    protected final int maxSize;
    protected boolean limitReached;

    protected Thread lastThread;

    public ListCache(String tag, int maxSize) {
        this.tag = tag+NAME;
        this.maxSize = maxSize;
    }
    public void release(E e) {
        if(maxSize>list.size()) {
            list.add(e);
        }
        else {
            if (!limitReached) {
                limitReached = true;
                Log.w(tag, cacheStrings.REACH_MAX_CACHE_SIZE+maxSize);
            }
        }
    }
    /**
     * Adds every element without checking maxSize, so the list can grow past the limit.
     */
    public void releaseAll(List<E> l) {
        list.addAll(l);
    }

    public E get(Object args) {
        E e = null;
        int s = list.size();
        if (s > 0) {
            e = list.remove(s-1);
        }
        // Also reached when the removed entry is null, because release accepts null.
        if (e == null) {
            e = getNew(args);
            size++;
        }
        return e;
    }
    public int size() {
        return list.size();
    }

    protected void check() {
        Thread currentThread = Thread.currentThread();
        if(lastThread==null) {
            lastThread = currentThread;
        }
        else if(lastThread!=null && lastThread!=currentThread){
            Log.e(tag, lastThread.getName(),new Exception());
            Log.e(tag, currentThread.getName(),new Exception());
            Log.e(tag, cacheStrings.THIS_INSTANCE_IS_USED_FOR_MULTIPLE_THREADS, new Exception());
        }
    }

    protected E getNew(Object args) {
        return null;
    }

    public String toString(StringBuilder sb) {
        CommonSeps commonSeps = CommonSeps.getInstance();
        sb.delete(0, sb.length());
        sb.append(tag).append(commonSeps.COLON).append(commonSeps.SPACE).append(list.size()).append(commonSeps.SPACE).append(commonSeps.HYPHEN).append(commonSeps.SPACE).append(size);
        return sb.toString();
    }
}
