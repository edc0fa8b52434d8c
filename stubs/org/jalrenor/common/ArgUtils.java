// Stand-in: replaces the maker's argument-checking library, with only what this code calls.
package org.jalrenor.common;

import java.util.function.Predicate;

public final class ArgUtils {

    private ArgUtils() {
    }

    /**
     * Returns the value when the predicate holds, else throws IllegalArgumentException(message).
     */
    public static <T> T requireSatisfies(T value, Predicate<? super T> predicate, String message) {
        if (!predicate.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
