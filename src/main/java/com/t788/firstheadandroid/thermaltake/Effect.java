/*
 * Describes one lighting effect as a name, a tag, a Commands pair and a Light, compared field by
 * field with null-tolerant equality. Copies are made through copy, which uses mask bits to choose
 * each field from either the source or the given arguments, and withValues, which builds the new
 * instance. toString renders the light's settings as a JSON object, keeping only those whose type
 * is above zero.
 */
package com.t788.firstheadandroid.thermaltake;

import org.json.JSONObject;

import java.util.Objects;

public final class Effect {
	private final String name;
	private final String tag;
	private Commands command;
	private final Light light;

	public Effect(final String name, final String tag, final Commands command, final Light light) {
		this.name = name;
		this.tag = tag;
		this.command = command;
		this.light = light;
	}

	/**
	 * Copies the effect; each bit of mask keeps the source's value for the matching field.
	 */
	public static Effect copy(Effect effect, String name, String tag, Commands command, Light light, int mask, Object marker) {
		// Bits 1, 2, 4 and 8 select name, tag, command and light; for example mask 7 keeps the
		// source's name, tag and command and takes the light argument.
		return effect.withValues((mask & 1) != 0 ? effect.name : name, (mask & 2) != 0 ? effect.tag : tag,
			(mask & 4) != 0 ? effect.command : command, (mask & 8) != 0 ? effect.light : light);
	}

	public final Effect withValues(final String name, final String tag, final Commands command, final Light light) {
		return new Effect(name, tag, command, light);
	}

	public final Light getLight() {
		return light;
	}
	public final String getName() {
		return name;
	}
	public final String getTag() {
		return tag;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof Effect) {
				Effect other = (Effect) o;
				if (Objects.equals(name, other.name) && Objects.equals(tag, other.tag)
					&& Objects.equals(command, other.command) && Objects.equals(light, other.light)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = (name != null ? name.hashCode() : 0) * 31;
		result = (result + (tag != null ? tag.hashCode() : 0)) * 31;
		result = (result + (command != null ? command.hashCode() : 0)) * 31;
		return result + (light != null ? light.hashCode() : 0);
	}

	@Override
	public String toString() {
		try {
			JSONObject json = new JSONObject();
			String[] keys = LightKeys.getKeys();
			int count = keys.length;

			// Keys are walked in the fixed LightKeys order, and a setting is written only when it
			// is present with a type above zero.
			for(int i = 0; i < count; ++i) {
				String key = keys[i];
				Params it = this.light.getSettings().get(key);
				if(it != null && it.getType() > 0) {
					json.put(key, it.getValue());
				}
			}
			return json.toString();
		} catch (Throwable thrown) {
			// Rethrows any failure unchanged, including checked exceptions from JSONObject.put,
			// without declaring them.
			throw sneakyThrow(thrown);
		}
	}
	public final Commands getCommand() {
		return command;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
