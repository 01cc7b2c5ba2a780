/*
 * Unchecked JAX-RS exception with no message; carries no data of its own.
 */
package com.obsabex.jira.jexcel.exception;

public class UnauthorisedException extends javax.ws.rs.WebApplicationException
{
   private static final long serialVersionUID = -4826915386196901664L;
}
