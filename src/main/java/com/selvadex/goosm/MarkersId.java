/*
 * Lazily creates one static map from marker id strings to long values, shared by every getInstance
 * caller.
 */
package com.selvadex.goosm;

import java.util.HashMap;
import java.util.Map;

public class MarkersId {
    private static Map<String, Long> instance = null;

    public static Map<String, Long> getInstance() {
        if ( instance == null) {
            instance = new HashMap<String, Long>();
        }

        return instance;
    }
}
