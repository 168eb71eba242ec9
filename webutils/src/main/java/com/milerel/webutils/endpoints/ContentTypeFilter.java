/*
 * Runs before resource matching on every request and forces the Content-Type header to
 * application/json, whatever the client sent.
 */
package com.milerel.webutils.endpoints;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/**
 * Filter that sets default content type on all requests
 */
@Provider
@PreMatching
public final class ContentTypeFilter implements ContainerRequestFilter{

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Removing the header first leaves exactly one Content-Type value instead of adding a
        // second one beside it.
        requestContext.getHeaders().remove(HttpHeaders.CONTENT_TYPE);
        requestContext.getHeaders().add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
    }
    
    
}
