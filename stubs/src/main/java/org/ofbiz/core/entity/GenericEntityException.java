// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
    public GenericEntityException(String message) {
        super(message);
    }
}
