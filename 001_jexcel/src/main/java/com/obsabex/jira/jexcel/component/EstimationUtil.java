/*
 * Copies estimate values onto Jira IssueInputParameters when an issue is updated from a row. When
 * the row holds both estimate cells, both are set together from those cells and the value and type
 * arguments are not used; otherwise only the estimate chosen by type is set from value. A
 * Collection value stands for an empty entry.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.Row;

import java.util.Collection;

public class EstimationUtil {

    public enum EstimationType {
        ORIGINAL, REMAINING
    }

    public static void setEstimation(Row row, Issue issue, IssueInputParameters params, Object value, EstimationType type) {
        boolean originalAndRemainingPresent = row.getCells().containsKey(ColumnEnum.ORIGINAL_ESTIMATE.getId())
                && row.getCells().containsKey(ColumnEnum.REMAINING_ESTIMATE.getId());

        String originalEstimate = "";
        String remainingEstimate = "";
        // Empty entries become "0" when the issue already has an original estimate, else ""; e.g.
        // an empty-list cell on such an issue sends "0", and a null issue sends "".
        String emptyEstimateValue = (issue != null && issue.getOriginalEstimate() != null) ? "0" : "";

        if (originalAndRemainingPresent) {
            originalEstimate = row.getCells().get(ColumnEnum.ORIGINAL_ESTIMATE.getId()).getValue() instanceof Collection
                    ? emptyEstimateValue : String.valueOf(row.getCells().get(ColumnEnum.ORIGINAL_ESTIMATE.getId()).getValue());

            remainingEstimate = row.getCells().get(ColumnEnum.REMAINING_ESTIMATE.getId()).getValue() instanceof Collection
                    ? emptyEstimateValue : String.valueOf(row.getCells().get(ColumnEnum.REMAINING_ESTIMATE.getId()).getValue());

        }

        if (originalAndRemainingPresent) {
            // Both estimates are set in one call.
            params.setOriginalAndRemainingEstimate(originalEstimate, remainingEstimate);
        } else {
            if (value instanceof Collection) {
                if (type == EstimationType.ORIGINAL) {
                    params.setOriginalEstimate(emptyEstimateValue);
                } else {
                    params.setRemainingEstimate(emptyEstimateValue);
                }
            } else {
                if (type == EstimationType.ORIGINAL) {
                    params.setOriginalEstimate(String.valueOf(value));
                } else {
                    params.setRemainingEstimate(String.valueOf(value));
                }
            }
        }
    }
}
