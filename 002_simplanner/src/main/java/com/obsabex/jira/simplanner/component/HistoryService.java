/*
 * Declares per-key storage of backups, each a map from field name to ModifiedValue, kept as a
 * Stack. undoLast takes the key, a user and a PluginJiraProxy and returns a list of strings.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public interface HistoryService {
  int MAX_UNDO = 10;

  List<String> SUPPORTED_FIELDS = Arrays.asList("summary", "timetracking", "issuetype", "fixVersions", "versions", "description");

  void addUndoHistory(String key, Map<String, ModifiedValue> backup);

  Stack<Map<String, ModifiedValue>> getUndoHistory(String key);

  List<String> undoLast(String key, ApplicationUser user, PluginJiraProxy proxy);
}
