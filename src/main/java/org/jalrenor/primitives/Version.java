/*
 * Version value that parses its leading numbers once, in the constructor, and keeps them next to
 * the raw string, with null numbers when the string is unparsable. getMajor and compareTo read
 * only the numbers, while equals, hashCode and toString use only the raw string.
 */
package org.jalrenor.primitives;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

/**
 * A version as reported, kept raw even when unparsable. Compared by its leading dotted numbers
 * (a suffix such as "-rc1" is ignored); an unparsable version sorts before every parsable one.
 */
@EqualsAndHashCode(of = "rawValue")
public final class Version implements Comparable<Version> {

    /**
     * Anchored at the start, with leading whitespace allowed: "7.104.0-rc1" yields 7, 104 and 0,
     * while "v7" does not match and is unparsable.
     */
    private static final Pattern NUMBERS = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)");

    private final String rawValue;
    private final List<Long> numbers;

    private Version(String rawValue) {
        this.rawValue = rawValue;
        this.numbers = parse(rawValue);
    }

    public static Version of(String raw) {
        return new Version(raw);
    }

    public String getRawValue() {
        return rawValue;
    }

    public boolean isParsable() {
        return numbers != null;
    }

    /**
     * The first number, if the version is parsable.
     */
    public Optional<Long> getMajor() {
        // A parsable list holds at least one number, because the pattern needs one digit group.
        return isParsable() ? Optional.of(numbers.get(0)) : Optional.empty();
    }

    @Override
    public int compareTo(Version other) {
        if (numbers == null || other.numbers == null) {
            // Boolean.compare puts false before true, so an unparsable version is lower; two
            // unparsable versions compare as 0.
            return Boolean.compare(numbers != null, other.numbers != null);
        }
        // Missing parts count as 0, so "7.1" and "7.1.0" compare as 0 even though they are not
        // equal. "7.104" against "7.99.5" is decided at index 1, where 104 is above 99.
        for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
            int c = Long.compare(i < numbers.size() ? numbers.get(i) : 0L,
                    i < other.numbers.size() ? other.numbers.get(i) : 0L);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return rawValue;
    }

    private static List<Long> parse(String raw) {
        Matcher matcher = raw == null ? null : NUMBERS.matcher(raw);
        if (matcher == null || !matcher.find()) {
            return null;
        }
        List<Long> parsed = new ArrayList<>();
        try {
            for (String part : matcher.group(1).split("\\.")) {
                parsed.add(Long.parseLong(part));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return List.copyOf(parsed);
    }
}
