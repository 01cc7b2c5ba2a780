/*
 * Classifies a column by kind of data and maps custom field searcher keys onto those kinds.
 * getBySearcherKey checks the types in declaration order, returns the first whose key list
 * contains the key, and falls back to NOT_KNOWN.
 */
package com.obsabex.jira.jexcel.pojo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ColumnType {
  NUMBER(Arrays.asList("exactnumber")),
  
  TEXT(Arrays.asList(
      "textsearcher", 
      "cascadingselectsearcher", 
      "multiselectsearcher",
      "labelsearcher",
      "team.searcher",
      "accounts.searcher",
      // Service Desk
      "vp-origin-searcher",
      "sd-request-participants-searcher",
      // Greenhopper
      "gh-sprint-searcher",
      "gh-epic-link-searcher",
      "gh-epic-status-searcher",
      // SLA
      "sd-sla-field-searcher",
      // Dynamic fields
      "dynamiccascadingselectsearcher",
      "dynamiccheckboxsearcher",
      "dynamicmultiselectsearcher",
      "dynamicradiosearcher")),
  
  DATE(Arrays.asList("datetimerange", "daterange")),
  
  LIST(Arrays.asList(
      "userpickergroupsearcher",
      "dynamicselectsearcher")),
  
  IMAGE(Arrays.asList("")),

  NOT_KNOWN(Arrays.asList(""));
  
  private List<String> customFieldSearcherKeys;
  
  ColumnType(List<String> customFieldSearcherKeys) {
    this.customFieldSearcherKeys = customFieldSearcherKeys;
  }
  
  /**
   * Wraps the constant list in a new read-only view on each call, so callers cannot change the
   * mapping.
   */
  public List<String> getCustomFieldSearcherKeys() {
    return Collections.unmodifiableList(this.customFieldSearcherKeys);
  }
  
  /**
   * "exactnumber" yields NUMBER and "daterange" yields DATE. Null or an unlisted key yields
   * NOT_KNOWN.
   */
  public static ColumnType getBySearcherKey(String key) {
    for (ColumnType type : values()) {
      if (type.getCustomFieldSearcherKeys().contains(key)) {
        return type;
      }
    }
    
    return NOT_KNOWN;
  }
}
