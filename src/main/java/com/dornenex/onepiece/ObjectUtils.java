package com.dornenex.onepiece;

/**
 * Null-safe comparison of values.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/** Whether both are null or a equals b. */
	public static boolean equal(Object a, Object b) {

		return a == b || (a != null && a.equals(b));
	}
}
