package org.jalrenor.primitives;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

/**
 * The id of a JPD: the numeric key stored in the jpd_id columns, shown outside as "JPD-&lt;key&gt;".
 */
@EqualsAndHashCode
public final class JpdId {

    private static final String PREFIX = "JPD-";
    private static final Pattern PATTERN = Pattern.compile(PREFIX + "(\\d{1,18})");

    private final long key;

    private JpdId(long key) {
        this.key = key;
    }

    public static JpdId of(long key) {
        return new JpdId(key);
    }

    /**
     * Accepts only "JPD-&lt;digits&gt;"; anything else throws InvalidJpdIdException.
     */
    public static JpdId of(String value) {
        Matcher matcher = value == null ? null : PATTERN.matcher(value);
        if (matcher == null || !matcher.matches()) {
            throw new InvalidJpdIdException("Invalid JPD id: " + value);
        }
        return new JpdId(Long.parseLong(matcher.group(1)));
    }

    public Long getKey() {
        return key;
    }

    public String getValue() {
        return PREFIX + key;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
