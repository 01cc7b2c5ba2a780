package com.obsabex.jira.jexcel.exception;

/**
 * Thrown if the current context doesn't support the issued query.
 */
public class VersionNotSupportedException extends RuntimeException
{
   private static final long serialVersionUID = -753665447213703152L;

   /**
    * Unchecked, so callers need not declare it; the message passes through unchanged.
    */
   public VersionNotSupportedException(String message)
   {
      super(message);
   }
}
