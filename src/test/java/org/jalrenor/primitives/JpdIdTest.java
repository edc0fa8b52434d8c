/*
 * Checks that JpdId parses only strings of the form "JPD-" followed by digits, that the numeric
 * and parsed forms are equal, and that bad input throws InvalidJpdIdException, which is not an
 * IllegalArgumentException.
 */
package org.jalrenor.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JpdIdTest {

    @Test
    void parsesOnlyJpdPrefixedDigits() {
        assertEquals(JpdId.of(42), JpdId.of("JPD-42"));
        assertEquals("JPD-42", JpdId.of("JPD-42").getValue());
        // Cases with no digits, a non-digit after the prefix, no prefix, a lowercase or other
        // prefix, a leading space, or an empty string all throw. Each failure message names the
        // offending case.
        for (String bad : new String[] {"JPD-", "JPD-4a", "42", "jpd-42", "XYZ-42", " JPD-42", ""}) {
            assertThrows(InvalidJpdIdException.class, () -> JpdId.of(bad), bad);
        }
    }

    @Test
    void invalidIdIsNotAnIllegalArgument() {
        RuntimeException e = assertThrows(InvalidJpdIdException.class, () -> JpdId.of("ABC-1"));
        assertFalse(e instanceof IllegalArgumentException);
    }
}
