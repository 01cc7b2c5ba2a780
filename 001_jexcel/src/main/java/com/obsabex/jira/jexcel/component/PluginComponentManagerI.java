package com.obsabex.jira.jexcel.component;

/**
 * Marker interface for the plugin component manager
 */
public interface PluginComponentManagerI {
}
