/*
 * Holds the six lighting parameters of an effect and, on construction, builds a settings map from
 * them, wrapping each value in a Params under a string key. Equality and hashing use only the six
 * integer fields, not the settings map. copy and withValues produce a new Light whose map is
 * rebuilt from the chosen values.
 */
package com.t788.firstheadandroid.thermaltake;

import android.graphics.Color;

import java.util.HashMap;

public final class Light {
	private final int colour;
	private final int random;
	private final int speed;
	private final int bright;
	private final int pattern;
	private int direction;
	private final HashMap<String, Params> settings;

	public Light(int colour, int random, int speed, int bright, int pattern, int direction) {
		this.colour = colour;
		this.random = random;
		this.speed = speed;
		this.bright = bright;
		this.pattern = pattern;
		this.direction = direction;
		this.settings = new HashMap<>();
		// Each key must match an entry in LightKeys for Effect.toString to emit it.
		settings.put("speed", new Params(speed, 4));
		settings.put("color", new Params(colour, Color.RED));
		settings.put("random", new Params(random, 0, 2, null));
		settings.put("bright", new Params(bright, 4));
		settings.put("pattern", new Params(pattern, 0, 2, null));
		settings.put("direction", new Params(direction, 0, 2, null));
	}

	/**
	 * Copies the light; each bit of mask keeps the source's value for the matching parameter.
	 */
	public static Light copy(Light light, int colour, int random, int speed, int bright, int pattern, int direction, int mask, Object marker) {
		// Bits 1, 2, 4, 8, 0x10 and 0x20 select colour, random, speed, bright, pattern and
		// direction; for example mask 0x21 keeps colour and direction and takes the other four
		// arguments.
		return light.withValues((mask & 1) != 0 ? light.colour : colour, (mask & 2) != 0 ? light.random : random,
			(mask & 4) != 0 ? light.speed : speed, (mask & 8) != 0 ? light.bright : bright,
			(mask & 0x10) != 0 ? light.pattern : pattern, (mask & 0x20) != 0 ? light.direction : direction);
	}

	public final Light withValues(int colour, int random, int speed, int bright, int pattern, int direction) {
		return new Light(colour, random, speed, bright, pattern, direction);
	}

	/**
	 * Returns the live map, so changes through it alter this Light's settings but not its equals
	 * or hashCode.
	 */
	public final HashMap<String, Params> getSettings() {
		return settings;
	}

	public final int getPattern() {
		return pattern;
	}

	public final boolean isBright() {
		// True only when a bright entry exists with a type above zero.
		Params params = settings.get("bright");
		return params != null && params.getType() > 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof Light) {
				Light other = (Light) o;
				if (colour == other.colour && random == other.random && speed == other.speed
					&& bright == other.bright && pattern == other.pattern && direction == other.direction) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return ((((Integer.hashCode(colour) * 31 + Integer.hashCode(random)) * 31 + Integer.hashCode(speed)) * 31
			+ Integer.hashCode(bright)) * 31 + Integer.hashCode(pattern)) * 31 + Integer.hashCode(direction);
	}

	@Override
	public String toString() {
		return "Light(colour=" + colour + ", random=" + random + ", speed=" + speed + ", bright=" + bright
			+ ", pattern=" + pattern + ", direction=" + direction + ")";
	}
}
