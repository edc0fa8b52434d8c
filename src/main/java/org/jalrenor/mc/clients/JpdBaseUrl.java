/*
 * Validates a URL and keeps it in normalized form, together with its host and whether it names a
 * legacy service. create normalizes the text first and then checks it, so two inputs that
 * normalize alike give equal values.
 */
package org.jalrenor.mc.clients;

import lombok.EqualsAndHashCode;
import org.jalrenor.mc.clients.utils.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The base URL of a JPD or a legacy service: absolute http(s) with a host, normalized.
 * The home JPD is addressed by the host name {@code localhost}, which makes it local.
 */
@EqualsAndHashCode
public final class JpdBaseUrl {

    /**
     * rawValue holds the normalized text, not the caller's input.
     */
    private final String rawValue;
    private final boolean legacy;
    /**
     * host comes from rawValue, so leaving it out of equality changes nothing.
     */
    @EqualsAndHashCode.Exclude
    private final String host;

    private JpdBaseUrl(String rawValue, String host, boolean legacy) {
        this.rawValue = rawValue;
        this.host = host;
        this.legacy = legacy;
    }

    public static JpdBaseUrl ofPlatform(String url) throws InvalidJpdBaseUrlException {
        return create(url, false);
    }

    public static JpdBaseUrl ofLegacy(String url) throws InvalidJpdBaseUrlException {
        return create(url, true);
    }

    public static JpdBaseUrl create(String url, boolean legacy) throws InvalidJpdBaseUrlException {
        String normalized = UrlUtils.normalize(url);
        if (normalized == null || normalized.isEmpty()) {
            throw new InvalidJpdBaseUrlException("The URL is empty");
        }
        URI uri;
        try {
            uri = new URI(normalized);
        } catch (URISyntaxException e) {
            throw new InvalidJpdBaseUrlException("Invalid URL: " + url);
        }
        String scheme = uri.getScheme();
        if (!uri.isAbsolute() || !("http".equals(scheme) || "https".equals(scheme))
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new InvalidJpdBaseUrlException("Not an absolute http(s) URL with a host: " + url);
        }
        return new JpdBaseUrl(normalized, uri.getHost(), legacy);
    }

    public String getRawValue() {
        return rawValue;
    }

    public boolean isLocal() {
        return "localhost".equals(host);
    }

    public boolean isLegacy() {
        return legacy;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
