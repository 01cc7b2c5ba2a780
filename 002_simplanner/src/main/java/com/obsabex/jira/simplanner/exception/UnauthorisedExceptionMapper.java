/*
 * Registered as a JAX-RS provider, it maps each UnauthorisedException to an empty 401 Unauthorized
 * response and ignores any response carried by the exception.
 */
package com.obsabex.jira.simplanner.exception;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class UnauthorisedExceptionMapper implements ExceptionMapper<UnauthorisedException> {

    @Override
    public Response toResponse(final UnauthorisedException exception){
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

}
