package com.dralatec.store;

/**
 * Where the Highway server is. The system property "dralatec.highway.url" points the library at
 * a server; the address ends in "/".
 */
public class HighwayConfig {

    private static final String PROP_HIGHWAY_URL = "dralatec.highway.url";

    public static String getHighwayUrl() {
        return System.getProperty(PROP_HIGHWAY_URL, "http://localhost:8765/");
    }
}
