/*
 * JAX-RS response filter that runs after a resource method, looks up @ResponseStatus on that
 * method and swaps the status code, so a resource can return a plain entity yet answer with, for
 * example, 201.
 */
package org.jalrenor.mc.servercommon.api;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;

/**
 * Gives a successful (2xx) answer of a resource method carrying @ResponseStatus that status.
 * Error answers keep theirs.
 */
public class ResponseStatusFilter implements ContainerResponseFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // When there is no ResourceInfo or no matched method, as when no resource matched the
        // request, the status is left alone.
        Method method = resourceInfo == null ? null : resourceInfo.getResourceMethod();
        ResponseStatus responseStatus = method == null ? null : method.getAnnotation(ResponseStatus.class);
        // For a method marked CREATED, a 200 becomes 201, while a 404 or 500 passes through
        // unchanged.
        if (responseStatus != null
                && responseContext.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
            responseContext.setStatus(responseStatus.value().getStatusCode());
        }
    }
}
