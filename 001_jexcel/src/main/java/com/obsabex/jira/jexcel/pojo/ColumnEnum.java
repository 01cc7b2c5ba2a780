/*
 * Fixed catalogue of built-in issue columns plus the parent, flag, attachment and comment columns.
 * Each entry pairs a field id with the heading key that ColumnEntity stores as its column key. It
 * also fixes the column's type, default width and flags for create and update read-only, resize
 * lock, extra history and whether the column holds a person. Column resolves entries with getByKey
 * on stored column keys, while getById matches field ids. Both scan values in declaration order
 * and return null when nothing matches.
 */
package com.obsabex.jira.jexcel.pojo;

public enum ColumnEnum {

  /**
   * Arguments in order are field id, heading key, type, default width, createReadOnly,
   * updateReadOnly and resizeDisabled. Optional noAdditionalHistory and isPerson follow, both
   * false when omitted.
   */
  ISSUE_TYPE("issuetype", "issue.column.heading.issuetype", ColumnType.LIST, 100, false, false, false),

  ISSUE_KEY("issuekey", "issue.column.heading.issuekey", ColumnType.TEXT, 100, true, true, false, true),

  SUMMARY("summary", "issue.column.heading.summary", ColumnType.TEXT, 100, false, false, false),

  /**
   * Passes all nine arguments only to set isPerson; noAdditionalHistory stays false. REPORTER and
   * CREATOR do the same.
   */
  ASSIGNE("assignee", "issue.column.heading.assignee", ColumnType.LIST, 100, false, false, false, false, true),

  REPORTER("reporter", "issue.column.heading.reporter", ColumnType.LIST, 100, false, false, false, false, true),

  PRIORITY("priority", "issue.column.heading.priority", ColumnType.LIST, 100, false, false, false),

  /**
   * Read-only when creating but editable on update, the reverse of PROJECT.
   */
  STATUS("status", "issue.column.heading.status", ColumnType.LIST, 100, true, false, false),

  RESOLUTION("resolution", "issue.column.heading.resolution", ColumnType.LIST, 100, true, true, false),

  CREATED("created", "issue.column.heading.created", ColumnType.DATE, 100, true, true, false, true),

  UPDATED("updated", "issue.column.heading.updated", ColumnType.DATE, 100, true, true, false, true),

  DUEDATE("duedate", "issue.column.heading.duedate", ColumnType.DATE, 100, false, false, false),

  AFFECTS_VERSIONS("versions", "issue.column.heading.affectsversions", ColumnType.TEXT, 100, false, false, false),

  COMPONENTS("components", "issue.column.heading.components", ColumnType.TEXT, 100, false, false, false),

  CREATOR("creator", "issue.column.heading.creator", ColumnType.LIST, 100, true, true, false, false, true),

  DESCRIPTION("description", "issue.column.heading.description", ColumnType.TEXT, 100, false, false, false),

  ENVIRONMENT("environment", "issue.column.heading.environment", ColumnType.TEXT, 100, false, false, false),

  FIX_VERSIONS("fixVersions", "issue.column.heading.fixversions", ColumnType.TEXT, 100, false, false, false),

  IMAGES("thumbnail", "issue.column.heading.thumbnail", ColumnType.NOT_KNOWN, 100, true, true, false, true),

  LABELS("labels", "issue.column.heading.labels", ColumnType.TEXT, 100, false, false, false),

  LAST_VIEWED("lastViewed", "issue.column.heading.lastviewed", ColumnType.DATE, 100, true, true, false),

  LINKED_ISSUES("issuelinks", "issue.column.heading.issuelinks", ColumnType.TEXT, 100, true, true, false),

  /**
   * Its id, timeoriginalestimate, is the cell key EstimationContainer looks up, together with
   * REMAINING_ESTIMATE's timeestimate.
   */
  ORIGINAL_ESTIMATE("timeoriginalestimate", "common.concepts.original.estimate", ColumnType.NUMBER, 100, false, false,
      false),

  PROGRESS("progress", "common.concepts.progress.bar", ColumnType.NUMBER, 100, true, true, false, true),

  /**
   * Editable on create but read-only on update.
   */
  PROJECT("project", "issue.column.heading.project", ColumnType.LIST, 100, false, true, false),

  REMAINING_ESTIMATE("timeestimate", "common.concepts.remaining.estimate", ColumnType.NUMBER, 100, false, false, false),

  RESOLVED("resolutiondate", "issue.column.heading.resolution.date", ColumnType.DATE, 100, true, true, false, true),

  SECURITY_LEVEL("security", "issue.column.heading.securitylevel", ColumnType.LIST, 100, false, false, false),

  SUB_TASKS("subtasks", "issue.column.heading.subtasks", ColumnType.TEXT, 100, true, true, false, true),

  TIME_SPENT("timespent", "common.concepts.time.spent", ColumnType.NUMBER, 100, true, true, false),

  VOTES("votes", "issue.column.heading.vote", ColumnType.NUMBER, 100, true, true, false, true),

  WATCHERS("watches", "issue.column.heading.watch", ColumnType.NUMBER, 100, true, true, false),

  WORK_RATIO("workratio", "issue.column.heading.workratio", ColumnType.NUMBER, 100, true, true, false, true),

  SUM_OF_ORIGINAL_ESTIMATE("aggregatetimeoriginalestimate", "common.concepts.aggregate.original.estimate",
      ColumnType.NUMBER, 100, true, true, false, true),

  SUM_OF_PROGRESS("aggregateprogress", "common.concepts.aggregate.progress.bar", ColumnType.NUMBER, 100, true, true,
      false, true),

  SUM_OF_REMAINING_ESTIMATE("aggregatetimeestimate", "common.concepts.aggregate.remaining.estimate",
      ColumnType.NUMBER, 100, true, true, false, true),

  SUM_OF_TIME_SPENT("aggregatetimespent", "common.concepts.aggregate.time.spent", ColumnType.NUMBER, 100, true, true,
      false, true),

  // additional columns
  PARENT("jExcelParentIssue", "com.obsabex.jexcel.parent", ColumnType.TEXT, 100, false, true, false),

  // additional metadata columns
  JFLAG("jExcelFlag", "com.obsabex.jexcel.flag", ColumnType.LIST, 50, true, true, true, true),
  /**
   * Together with JFLAG, ATTACHMENT and COMMENT are the only entries with resizeDisabled set and a
   * default width of 50 rather than 100.
   */
  ATTACHMENT("attachment", "com.obsabex.jexcel.attachment", ColumnType.NUMBER, 50, true, true, true),
  COMMENT("comment", "com.obsabex.jexcel.comment", ColumnType.NUMBER, 50, true, true, true);

  private String id;
  private String key;
  private ColumnType type;
  private int defaultWidth;
  private boolean createReadOnly;
  /**
   * Column.createFromEntity takes its read-only flags from PluginConstants sets, not from these
   * enum flags.
   */
  private boolean updateReadOnly;
  private boolean resizeDisabled;
  /**
   * True only for entries built through the eight- or nine-argument constructor with that argument
   * set, such as ISSUE_KEY, CREATED, VOTES and the aggregate columns.
   */
  private final boolean noAdditionalHistory;
  private boolean isPerson;

  /**
   * The shorter constructors delegate here and pass false for the omitted trailing flags.
   */
  ColumnEnum(String id, String key, ColumnType type, int defaultWidth, boolean createReadOnly, boolean updateReadOnly,
      boolean resizeDisabled, boolean noAdditionalHistory, boolean isPerson) {
    this.id = id;
    this.key = key;
    this.type = type;
    this.defaultWidth = defaultWidth;
    this.createReadOnly = createReadOnly;
    this.updateReadOnly = updateReadOnly;
    this.resizeDisabled = resizeDisabled;
    this.noAdditionalHistory = noAdditionalHistory;
    this.isPerson = isPerson;
  }

  ColumnEnum(String id, String key, ColumnType type, int defaultWidth, boolean createReadOnly, boolean updateReadOnly,
      boolean resizeDisabled, boolean noAdditionalHistory) {
    this(id, key, type, defaultWidth, createReadOnly, updateReadOnly, resizeDisabled, noAdditionalHistory, false);
  }

  ColumnEnum(String id, String key, ColumnType type, int defaultWidth, boolean createReadOnly, boolean updateReadOnly,
      boolean resizeDisabled) {
    this(id, key, type, defaultWidth, createReadOnly, updateReadOnly, resizeDisabled, false, false);
  }

  public String getId() {
    return this.id;
  }

  public String getKey() {
    return this.key;
  }

  public ColumnType getType() {
    return this.type;
  }

  public int getDefaultWidth() {
    return this.defaultWidth;
  }

  public boolean isCreateReadOnly() {
    return this.createReadOnly;
  }

  public boolean isUpdateReadOnly() {
    return this.updateReadOnly;
  }

  public boolean isResizeDisabled() {
    return this.resizeDisabled;
  }

  public boolean hasNoAdditionalHistory() {
    return this.noAdditionalHistory;
  }

  // true for user columns (assignee, reporter, creator)
  public boolean isPerson() {
    return this.isPerson;
  }

  /**
   * Linear scan on heading keys: getByKey("issue.column.heading.duedate") returns DUEDATE. A null
   * key returns null because equals(null) is false for every entry.
   */
  public static ColumnEnum getByKey(String key) {
    for (ColumnEnum column : values()) {
      if (column.getKey().equals(key)) {
        return column;
      }
    }
    return null;
  }

  /**
   * Same scan on field ids, case-sensitive: "fixVersions" matches FIX_VERSIONS, but "fixversions"
   * matches nothing.
   */
  public static ColumnEnum getById(String id) {
    for (ColumnEnum column : values()) {
      if (column.getId().equals(id)) {
        return column;
      }
    }
    return null;
  }
}
