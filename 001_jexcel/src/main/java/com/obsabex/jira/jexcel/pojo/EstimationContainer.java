/*
 * Snapshots a row's original and remaining estimates as strings, but only when the row's cell map
 * has entries under both estimate field ids. The constructor and setRow run init, so later changes
 * to the row's cells are not reflected until init runs again. When either cell is absent, both
 * strings keep their previous values, which start as empty strings.
 */
package com.obsabex.jira.jexcel.pojo;

import java.util.Collection;

public class EstimationContainer {

  private Row row;
  private boolean originalAndRemainingPresent;
  private String originalEstimate = "";
  private String remainingEstimate = "";

  public EstimationContainer(Row row) {
    this.row = row;
    init();
  }

  public void init() {
    this.originalAndRemainingPresent = this.row.getCells().containsKey(ColumnEnum.ORIGINAL_ESTIMATE.getId())
        && this.row.getCells().containsKey(ColumnEnum.REMAINING_ESTIMATE.getId());

    if (this.originalAndRemainingPresent) {
      // A cell entry that is itself a Collection reads as "0"; otherwise its value goes through
      // String.valueOf, so a null value becomes "null".
      originalEstimate = this.row.getCells().get(ColumnEnum.ORIGINAL_ESTIMATE.getId()) instanceof Collection<?> ? "0"
          : String.valueOf(this.row.getCells().get(ColumnEnum.ORIGINAL_ESTIMATE.getId()).getValue());
      remainingEstimate = this.row.getCells().get(ColumnEnum.REMAINING_ESTIMATE.getId()) instanceof Collection<?> ? "0"
          : String.valueOf(this.row.getCells().get(ColumnEnum.REMAINING_ESTIMATE.getId()).getValue());
    }
  }

  public Row getRow() {
    return row;
  }

  public void setRow(Row row) {
    this.row = row;
    init();
  }

  public boolean isOriginalAndRemainingPresent() {
    return originalAndRemainingPresent;
  }

  public String getOriginalEstimate() {
    return originalEstimate;
  }

  public String getRemainingEstimate() {
    return remainingEstimate;
  }
}
