package com.welrania.via.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches one object per time bin, keeping only the current bin and the next one, which is
 * prefetched in a background thread.
 */
public class TimeBinCache<T> {

    // Valid cache versions are non-negative, so a negative value marks a bin as being cached right now
    private final static Long IS_CACHING = -1L; // Token to indicate that the cache is accessed in a background thread right now
    private final int timeBinSize;
    private final CacheDataProvider<T> dataProvider;
    private String logId = "";
    /** The bin requested by the previous call to get(). */
    private int prevBin = -2;

    /** Map timeBin -> version */
    private final ConcurrentHashMap<Integer, Long> cacheVersions = new ConcurrentHashMap<>();
    /** Map timeBin -> cached object. */
    private final Map<Integer, T> cache = Collections.synchronizedMap(new HashMap<Integer, T>());
    public TimeBinCache(final int timeBinSize, final CacheDataProvider<T> dataProvider) {

        this.timeBinSize = timeBinSize;
        this.dataProvider = dataProvider;
    }

    public void setLogIdentifier(final String identifier) {
        if (identifier != null && !identifier.isEmpty())
            this.logId = "[" + identifier + "] ";
        else
            this.logId = "";
    }

    /**
     * Truncates toward zero, so times in (-timeBinSize, timeBinSize) all map to bin 0.
     */
    private int getTimeBin(final double time) {
        return (int)(time / timeBinSize);
    }

    /**
     * Get the cached data for the specified time.
     * This method also caches the data for the next timebin in a background thread.
     * @param time Time to return cached data for
     * @return cached data, or null if no data could be provided for <code>time</code>.
     */
    public T get(final double time) {
        int bin = getTimeBin(time);

        // drop cache that we no longer need
        if (prevBin != bin) {
            // Keep prevBin only when stepping back by exactly one bin, since it then becomes the
            // prefetched next bin.
            if (prevBin != bin + 1) {
                cacheVersions.remove(prevBin);
                cache.remove(prevBin);
            }
            // Keep prevBin+1 only when it is the new current bin; any jump drops both old entries.
            if (prevBin + 1 != bin) {
                cacheVersions.remove(prevBin+1);
                cache.remove(prevBin+1);
            }
            prevBin = bin;
        }

        // Return data for current bin to be rendered on screen.
        T result = getCacheForBin(bin, true);
        // Data for next bin to be rendered on screen, so prepare it in the background.
        getCacheForBin(bin + 1, false);
        return result;
    }

    /**
     * Get an optional, cached data object for <code>bin</code>. Either synchronously or asynchronously.
     * @param bin Bin to try reading cached data for.
     * @param waitForData if <code>true</code>, wait for the data, if not, request it asynchronously and then return <code>null</code>.
     * @return Data for bin, or <code>null</code>
     */
    private T getCacheForBin(final int bin, final boolean waitForData) {
        T data = null;
        Long version = cacheVersions.get(bin);
        boolean isValid = false;

        if (version == null) {
            // The marker is written with putIfAbsent, so only one caller starts computing a bin; a
            // loser takes the winner's version instead.
            version = IS_CACHING;
            // Add dummy 'caching' marker to prevent another thread from caching the same data. Dummy marker is
            // replaced once the data has been computed.
            Long existingVersion = this.cacheVersions.putIfAbsent(bin, version);
            // Another thread has set a version in the meantime, so check that one.
            if (existingVersion != null) {
                version = existingVersion;
                isValid = this.dataProvider.isCacheValid(version);
            }
        }
        else if (version >= 0) {
            // Only real versions are checked; the caching marker is never valid.
            isValid = this.dataProvider.isCacheValid(version);
        }
        // If the bin is already being cached, don't start another background request.
        else if (!waitForData) {
            return null;
        }

        // Is there valid data cached for the desired bin?
        if (!isValid) {

            if (waitForData) {

                // Example: with timeBinSize 300, bin 4 asks the provider for times 1200 to 1500.
                int startTime = bin * this.timeBinSize;
                CacheData<T> cacheData = this.dataProvider.getCachedData(startTime, startTime + this.timeBinSize);

                if (cacheData != null && cacheData.version >= 0) {
                    // Store the data first, then assign cache version for that bin.
                    // Drop the data again if the entry has been removed in the meantime.
                    this.cache.put(bin, cacheData.data);
                    if (this.cacheVersions.replace(bin, cacheData.version) == null) {
                        this.cache.remove(bin);
                    }
                    // Data is returned even when it was not stored, so the caller still gets its
                    // result.
                    data = cacheData.data;
                }
                else {
                    // Remove dummy caching marker from cacheVersions, no data was provided.
                    this.cacheVersions.remove(bin);
                }
            }
            // If caching asynchronously, do caching in a background thread.
            else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int startTime = bin * timeBinSize;
                        CacheData<T> cacheData = dataProvider.getCachedData(startTime, startTime + timeBinSize);
                        if (cacheData != null && cacheData.version >= 0) {
                            // Store the data first, then assign cache version for that bin.
                            // Drop the data again if the entry has been removed in the meantime.
                            cache.put(bin, cacheData.data);
                            if (cacheVersions.replace(bin, cacheData.version) == null) {
                                cache.remove(bin);
                            }
                        }
                        else {
                            cacheVersions.remove(bin);
                        }
                    }
                }).start();
            }
        }
        else {

            data = cache.get(bin);
        }

        return data;
    }

    Map<Integer, T> getCache() {
        return cache;
    }

    ConcurrentHashMap<Integer, Long> getCacheVersions() {
        return cacheVersions;
    }

    public static final class CacheData<T> {

        final long version;
        final T data;
        public CacheData(long version, T data) {

            this.version = version;
            this.data = data;
        }
    }

    public interface CacheDataProvider<T> {
        CacheData<T> getCachedData(double startTime, double endTime);
        boolean isCacheValid(long version);
    }
}
