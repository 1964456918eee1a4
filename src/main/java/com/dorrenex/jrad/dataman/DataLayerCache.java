/*
 * Holds a size and an expiry limit but keeps no documents: put and remove do nothing, get returns
 * null, getTimestamp returns -1 and getSize returns 0, so every lookup misses.
 */
package com.dorrenex.jrad.dataman;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * Cache for data layer documents.  This implementation stores nothing.
 */
public class DataLayerCache {
    protected long _maxsize = 0;
    protected long _maxexp = 0;

    /**
     * Stores both limits with no range check; DataLayer passes -1 for each.
     */
    public DataLayerCache(long maxsize, long maxexpires) {
        _maxsize = maxsize;
        _maxexp = maxexpires;
    }
    public long getMaxSize() { return _maxsize; }
    public long getMaxExpires() { return _maxexp; }

    public void put(URL resource, Document data, long expires) {
    }

    public Document get(URL resource) {
        return null;
    }

    public void remove(URL resource) {
    }

    public long getTimestamp(URL resource) {
        return -1;
    }

    public long getSize() {
        return 0;
    }
}
