/*
 * Empty interface with no members, implemented by PluginComponentManager.
 */
package com.obsabex.jira.simplanner.component;

public interface PluginComponentManagerI {

}
