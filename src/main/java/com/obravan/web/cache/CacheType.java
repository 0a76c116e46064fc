package com.obravan.web.cache;

public enum CacheType {
    /** the server's cache headers rule */
    NORMAL,
    /** static resources are kept whatever the headers say */
    FORCE
}
