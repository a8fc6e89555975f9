package com.t788.firstheadandroid.thermaltake;

/**
 * A pair of icon URIs: the resting (release) one and the selected or touched (pressed) one.
 */
public final class MacroIcon {
    private final String release;
    private final String pressed;

    public MacroIcon(final String release, final String pressed) {
        this.release = release;
        this.pressed = pressed;
    }

    public final String getRelease() {
        return release;
    }

    public final String getPressed() {
        return pressed;
    }
}
