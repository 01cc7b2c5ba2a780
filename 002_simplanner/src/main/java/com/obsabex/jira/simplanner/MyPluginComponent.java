/*
 * Declares a component contract that exposes a single name.
 */
package com.obsabex.jira.simplanner;

public interface MyPluginComponent
{
    String getName();
}
