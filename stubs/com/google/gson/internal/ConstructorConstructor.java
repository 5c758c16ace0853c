/*
 * Stand-in for the release shrinker's names of Gson's failing object constructors: each ends in
 * the error that it was given to report.
 */
package com.google.gson.internal;

public final class ConstructorConstructor {
    private ConstructorConstructor() {
    }

    private static Object fail(String message) {
        throw new IllegalStateException(message);
    }

    public static Object o(String message) {
        return fail(message);
    }

    public static Object n(String message) {
        return fail(message);
    }

    public static Object k(String message) {
        return fail(message);
    }

    public static Object q(String message) {
        return fail(message);
    }

    public static Object d(String message) {
        return fail(message);
    }

    public static Object u(String message) {
        return fail(message);
    }
}
