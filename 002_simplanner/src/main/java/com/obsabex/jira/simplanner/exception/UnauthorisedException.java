/*
 * Signals an authorisation failure, which UnauthorisedExceptionMapper turns into an HTTP 401
 * response.
 */
package com.obsabex.jira.simplanner.exception;

import javax.ws.rs.WebApplicationException;

public class UnauthorisedException extends WebApplicationException {

    private static final long serialVersionUID = -4826915386196901664L;

}
