/*
 * Describes a family of lighting effects by display name, numeric id, count and variant, with each
 * subclass supplying its effect tag names through effectNames. The constructor is private, so only
 * nested subclasses such as X1Rgb can extend it. toString returns the display name, and
 * validateEffects is a hook that does nothing unless overridden.
 */
package com.t788.firstheadandroid.thermaltake;

import java.util.ArrayList;

public abstract class EffectKind {
	private final String name;
	private final int id;
	private final int count;
	private final int variant;

	private EffectKind(String name, String prefix, int id, int count, int variant) {
		this.name = name;
		this.id = id;
		this.count = count;
		this.variant = variant;
	}

	public abstract String [] effectNames(int variant);

	public final int getCount() {
		return count;
	}

	public final int getVariant() {
		return variant;
	}

	/**
	 * Доп валидация кортежей после изменения параметров
	 * @param effects кортежи
	 */
	public void validateEffects(final ArrayList<Effect> effects) {
	}

	@Override
	public String toString() {
		return name;
	}

	public final String getName() {
		return name;
	}

	public final int getId() {
		return id;
	}

	public static final class X1Rgb extends EffectKind {
		public X1Rgb() {
			super("X1 RGB", "X1RGB_X1_Light", 0, 15, 1);
		}

		@Override
		public String[] effectNames(final int variant) {
			return new String[]{"X1RGB_X1_Light_Static", "X1RGB_X1_Light_Pulse",
				"X1RGB_X1_Light_Wave", "X1RGB_X1_Light_Rainbow", "X1RGB_X1_Light_Spectrum",
				"X1RGB_X1_Light_Reactive", "X1RGB_X1_Light_Flow", "X1RGB_X1_Light_Ripple", "X1RGB_X1_Light_Raindrop",
				"X1RGB_X1_Light_Marquee", "X1RGB_X1_Light_Sound", "X1RGB_X1_Light_Temperature"
			};
		}
	}
}
