/*
 * JAX-RS exception whose message is resolved through the plugin's i18n resolver at construction,
 * so callers pass a key and read back localized text. The setter bypasses translation and stores
 * its argument as is. Construction needs PluginComponentManager to already supply an i18n
 * resolver.
 */
package com.obsabex.jira.jexcel.exception;

import com.obsabex.jira.jexcel.component.PluginComponentManager;

import java.io.Serializable;

public class ValidationException extends javax.ws.rs.WebApplicationException
{
   private static final long serialVersionUID = -9066253545189817605L;

   private String errorMessage;

   public ValidationException(String errorMessage)
   {
      // The key is translated immediately, so later locale changes do not affect the stored text.
      this.errorMessage = PluginComponentManager.getI18nResolver().getText(errorMessage);
   }

   public ValidationException(String errorMessage, Throwable cause)
   {
      super(cause);
      this.errorMessage = PluginComponentManager.getI18nResolver().getText(errorMessage);
   }

   public ValidationException(String errorMessage, Serializable... params)
   {
      // The params fill the placeholders of the translated text, in the order given.
      this.errorMessage = PluginComponentManager.getI18nResolver().getText(errorMessage, params);
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage)
   {
      // Unlike the constructors, this stores the text unchanged, with no translation.
      this.errorMessage = errorMessage;
   }
}
