/*
 * Builds JSON requests and sends them, blocking or async, over one HTTP/1.1 client. Every answer
 * goes through read, which parses a 2xx body into the asked type or throws; transport failures
 * become UnreachableException without the 404 flag, and interrupts become
 * UnrecoverableClientException. The async path keeps failures inside its future, and deliver then
 * passes the outcome, unwrapped to a RestException, on to a RestCallback.
 */
package org.jalrenor.mc.clients.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.extern.slf4j.Slf4j;
import org.jalrenor.mc.clients.JpdBaseUrl;

import javax.annotation.Nullable;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import static org.jalrenor.mc.common.util.ObjectMappers.objectMapper;

/**
 * Sends requests to a deployment and maps the answer: 2xx is read as JSON; 401 and 403 are
 * ForbiddenException; no answer and 404 are UnreachableException; anything else is
 * UnrecoverableClientException.
 */
@Slf4j
public class RestCaller {

    private final HttpClient httpClient;
    private final Duration timeout;

    public RestCaller(Timeouts timeouts) {
        // E.g. 5000 ms lets connecting take up to 5 s and each request up to 5 s again, counted
        // separately.
        this.timeout = Duration.ofMillis(timeouts.getAsyncTimeoutMillis());
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(timeout)
                .build();
    }

    /**
     * @param authorization the Authorization header, or null for none
     * @param body          sent as JSON, or null for no body
     */
    public HttpRequest request(String method, JpdBaseUrl url, String path, @Nullable String authorization, @Nullable Object body) {
        // Base URL and path are joined as raw text, so path must bring its own leading slash and
        // encode values with segment; URI.create rejects illegal characters with
        // IllegalArgumentException.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.getRawValue() + path))
                .timeout(timeout)
                .header("Accept", "application/json");
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        if (body == null) {
            return builder.method(method, HttpRequest.BodyPublishers.noBody()).build();
        }
        try {
            String json = objectMapper().writeValueAsString(body);
            return builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(json)).build();
        } catch (JsonProcessingException e) {
            throw new UnrecoverableClientException("Cannot write the request body", e);
        }
    }

    public <T> T call(HttpRequest request, Class<T> type) {
        try {
            // A non-2xx answer throws from read, not as an IOException, so it leaves this method
            // unchanged.
            return read(request, httpClient.send(request, HttpResponse.BodyHandlers.ofString()), type);
        } catch (IOException e) {
            // Connect failures and timeouts are IOExceptions here, so they map to
            // UnreachableException with is404 false.
            throw unreachable(request, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so code up the stack still sees
            // it.
            Thread.currentThread().interrupt();
            throw new UnrecoverableClientException("Interrupted while calling " + request.uri(), e);
        }
    }

    /**
     * The request is made inside, so a failure to make it (no stored token) fails the future too.
     */
    public <T> CompletableFuture<T> callAsync(Supplier<HttpRequest> requestSupplier, Class<T> type) {
        HttpRequest request;
        try {
            request = requestSupplier.get();
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(toRestException(e));
        }
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    if (error != null) {
                        // Async errors arrive wrapped, so unwrap puts the real cause into the
                        // message.
                        throw unreachable(request, unwrap(error));
                    }
                    return read(request, response, type);
                });
    }

    /**
     * Hands the outcome to the callback; the returned future completes once the callback ran.
     */
    public static <T> CompletableFuture<Void> deliver(CompletableFuture<T> future, RestCallback<T> callback) {
        // The returned future completes normally once the callback returns, even when the call
        // failed; a RuntimeException from the callback is only logged.
        return future.handle((result, error) -> {
            try {
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(toRestException(error));
                }
            } catch (RuntimeException e) {
                log.warn("A callback failed: {}", e.getMessage(), e);
            }
            return null;
        });
    }

    /**
     * The non-blank text of a field of an answer.
     */
    public static String requireText(@Nullable JsonNode answer, String field, JpdBaseUrl url) {
        // A missing field or JSON null yields null, an object or array yields empty text, and a
        // number such as 42 yields "42".
        String value = answer == null ? null : answer.path(field).asText(null);
        if (value == null || value.isBlank()) {
            throw new UnrecoverableClientException("No " + field + " in the answer of " + url);
        }
        return value;
    }

    public static String basic(String username, String password) {
        // E.g. user "ab" and password "cd" give "Basic YWI6Y2Q=".
        String pair = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    public static String bearer(String token) {
        return "Bearer " + token;
    }

    /**
     * Encodes one path segment.
     */
    public static String segment(String value) {
        // URLEncoder uses form encoding, where a space is '+'; a literal '+' is already %2B, so
        // only spaces change. E.g. "a b/c" becomes "a%20b%2Fc", one segment.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static <T> T read(HttpRequest request, HttpResponse<String> response, Class<T> type) {
        int status = response.statusCode();
        String body = response.body();
        if (status >= 200 && status < 300) {
            // Void.class or an empty 2xx body give null, so callers must allow a null result.
            if (type == Void.class || body == null || body.isBlank()) {
                return null;
            }
            try {
                return objectMapper().readValue(body, type);
            } catch (JsonProcessingException e) {
                throw new UnrecoverableClientException("Unreadable answer from " + request.uri(), e);
            }
        }
        // The message carries method, URI and up to 200 characters of the body.
        String message = "HTTP " + status + " from " + request.method() + " " + request.uri()
                + (body == null || body.isBlank() ? "" : ": " + abbreviate(body));
        if (status == 401 || status == 403) {
            throw new ForbiddenException(message);
        }
        if (status == 404) {
            // 404 counts as unreachable but with the flag set, so callers can tell it from no
            // answer through is404.
            throw new UnreachableException(message, true, null);
        }
        throw new UnrecoverableClientException(message);
    }

    private static UnreachableException unreachable(HttpRequest request, Throwable cause) {
        return new UnreachableException("No answer from " + request.uri() + ": " + cause, false, cause);
    }

    private static RestException toRestException(Throwable error) {
        Throwable cause = unwrap(error);
        return cause instanceof RestException restException
                ? restException
                : new UnrecoverableClientException(String.valueOf(cause.getMessage()), cause);
    }

    private static Throwable unwrap(Throwable error) {
        return error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    }

    private static String abbreviate(String body) {
        // Whitespace runs, newlines included, collapse to one space; e.g. a 250-character body
        // keeps 200 characters plus "...".
        String oneLine = body.strip().replaceAll("\\s+", " ");
        return oneLine.length() > 200 ? oneLine.substring(0, 200) + "..." : oneLine;
    }
}
