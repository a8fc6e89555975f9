package com.google.firebase.p;

/** Read about Kotlin Library. */
public final class f_2 {

	/**
	 * Returns null instead of failing when kotlin.f_2 cannot be loaded.
	 */
	public static String a() {
		try {
			return kotlin.f_2.r.toString();
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}

}
