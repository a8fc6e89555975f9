/*
 * Maps id 0 to a new X1Rgb kind and any other value to null.
 */
package com.t788.firstheadandroid.thermaltake;

public final class EffectKindFactory {
	public final EffectKind.X1Rgb getEffectKind(int i) {
		switch(i) {
			case 0:
				return new EffectKind.X1Rgb();
			default:
				return null;
		}
	}
}
