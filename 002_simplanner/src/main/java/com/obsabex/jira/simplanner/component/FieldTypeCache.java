/*
 * Declares a lookup from a custom field type key to its CustomField, plus type-key constants. The
 * first constant names the plugin settings namespace, and the other six are agile field type keys.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldTypeCache {
  String PLANGLE_FIELDS = "com.obsabex.jira.simplanner:fields";

  String EPIC_LINK = "com.pyxis.greenhopper.jira:gh-epic-link";

  String EPIC_STATUS = "com.pyxis.greenhopper.jira:gh-epic-status";

  String EPIC_NAME = "com.pyxis.greenhopper.jira:gh-epic-label";

  String SPRINT = "com.pyxis.greenhopper.jira:gh-sprint";

  String RANK = "com.pyxis.greenhopper.jira:gh-lexo-rank";

  String EPIC_COLOR = "com.pyxis.greenhopper.jira:gh-epic-color";

  /**
   * PlangleFieldTypeCache throws IllegalArgumentException when no field id is stored for the type.
   */
  CustomField getCustomFieldByType(String type);
}
