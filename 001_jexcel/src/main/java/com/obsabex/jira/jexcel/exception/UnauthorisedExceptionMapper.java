/*
 * Converts each thrown UnauthorisedException into an empty HTTP 401 response whenever the JAX-RS
 * runtime picks up this provider.
 */
package com.obsabex.jira.jexcel.exception;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class UnauthorisedExceptionMapper implements ExceptionMapper<UnauthorisedException>
{

   @Override
   public Response toResponse(UnauthorisedException te)
   {
      // The exception object is ignored, so the response has no body and no extra headers.
      return Response.status(Response.Status.UNAUTHORIZED).build();
   }

}
