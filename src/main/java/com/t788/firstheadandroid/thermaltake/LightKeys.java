/*
 * Fixes the order of the six setting keys that Effect.toString walks when building JSON.
 */
package com.t788.firstheadandroid.thermaltake;

public final class LightKeys {
    private static final String[] keys = new String[] { "color", "bright", "speed", "random", "pattern", "direction"};

    public static String[] getKeys() {
        return keys;
    }
}
