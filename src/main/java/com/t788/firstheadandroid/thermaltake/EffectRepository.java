/*
 * Loads effect definitions from parallel Android resource arrays into a map keyed by tag and hands
 * out copies on lookup.
 */
package com.t788.firstheadandroid.thermaltake;

import android.content.Context;
import android.content.res.Resources;

import com.t788.firstheadandroid.R;

import java.util.HashMap;

public final class EffectRepository {
	final private HashMap<String, Effect> effects;
	public EffectRepository(final Context context) {
		effects = new HashMap<>();
		Resources res = context.getResources();
		final String [] tags = res.getStringArray(R.array.effect_tags);
		final String [] names = res.getStringArray(R.array.effect_titles);
		final int [] commands = res.getIntArray(R.array.effect_comm_main);
		final int [] commands_sub = res.getIntArray(R.array.effect_comm_sub);
		final int [] colors = res.getIntArray(R.array.effect_color);
		final int [] speeds = res.getIntArray(R.array.effect_speed);
		final int [] dirs = res.getIntArray(R.array.effect_direction);
		final int [] brights = res.getIntArray(R.array.effect_bright);
		final int [] randoms = res.getIntArray(R.array.effect_random);
		final int [] patterns = res.getIntArray(R.array.effect_pattern);
		// Every array is read at the same index, so each needs at least as many entries as tags or
		// this throws ArrayIndexOutOfBoundsException; a repeated tag keeps the last row.
		for (int i = 0, n = tags.length; i < n; ++i) {
			effects.put(tags[i], new Effect(names[i],
				tags[i], new Commands(commands[i], commands_sub[i]),
				new Light(colors[i], randoms[i], speeds[i], brights[i], patterns[i], dirs[i])));
		}
	}

	/**
	 * Поиск
	 * @param tag тэг эффекта
	 * @return копию эффекта, или null если не найдено
	 */
	public final Effect getEffect(final String tag) {
		Effect it = effects.get(tag);
		// Mask 7 keeps name, tag and command, and mask 63 keeps all six light values, so the
		// caller gets a new Effect and Light with its own settings map; edits to it leave the
		// stored effect unchanged.
		return it == null ? null : Effect.copy(it, null, null, null, Light.copy(it.getLight(), 0, 0, 0, 0, 0, 0, 63, null), 7, null);
	}
}
