/*
 * Compares two objects for equality, with two nulls counting as equal.
 */
package ch.dunes.util;

import java.util.Objects;

/**
 * Null-safe comparison of objects.
 */
public class ObjectCompare {

	private ObjectCompare() {
	}

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
