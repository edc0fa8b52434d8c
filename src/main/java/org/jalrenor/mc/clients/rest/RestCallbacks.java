/*
 * Builds a RestCallback out of two consumers, one for success and one for error.
 */
package org.jalrenor.mc.clients.rest;

import lombok.experimental.UtilityClass;

import java.util.function.Consumer;

@UtilityClass
public class RestCallbacks {

    /**
     * Each callback method passes its argument straight to its consumer; nothing is caught or
     * changed on the way.
     */
    public static <T> RestCallback<T> delegate(Consumer<T> onSuccess, Consumer<RestException> onError) {
        return new RestCallback<>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onError(RestException error) {
                onError.accept(error);
            }
        };
    }
}
