/*
 * String helpers.
 */
package com.e1c.core.text;

public class Str {

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean isNotEmpty(String s) {
        // False for both null and "", so callers need no separate null check.
        return s != null && !s.isEmpty();
    }
}
