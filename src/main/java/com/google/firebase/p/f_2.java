package com.google.firebase.p;

/** Read about Kotlin Library. */
public final class f_2 {

	/**
	 * Returns null instead of failing when kotlin.KotlinVersion cannot be loaded.
	 */
	public static String a() {
		try {
			return kotlin.KotlinVersion.CURRENT.toString();
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}

}
