/*
 * Equality that accepts null: true for two nulls or the same object, otherwise a.equals(b).
 */
package com.melrotor.songs.lasthits;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
