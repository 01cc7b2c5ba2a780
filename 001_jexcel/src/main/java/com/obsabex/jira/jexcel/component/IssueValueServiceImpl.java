/*
 * Reads issue data into grid cells for display, editing and export. populateCellValues sends
 * built-in columns to populateSystemValues and other columns to the custom-field path. Both end in
 * fill or a dedicated filler that writes a FieldValueContainer, which is then copied onto the
 * cell. token produces the value the input side resolves again, text produces the shown value, and
 * putHtmlValues puts escaped placeholder values into the holder, with one child holder per list
 * item. A cell is filled once; after that its populated flag keeps it from being filled again.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.obsabex.jira.jexcel.component.export.ExportServiceRunnable;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.FieldValueContainer;
import com.obsabex.jira.jexcel.pojo.HtmlValueHolder;
import com.obsabex.jira.jexcel.pojo.PluginConstants;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Fills a cell from its issue. value is what the grid edits and the input side reads back (names,
 * keys, option ids, durations such as "150m"), visibleValue is the text shown and exported, and
 * originalValue is the raw Jira value that keys the HTML cache. Multi-valued fields give lists.
 * Empty fields leave both values "" and the holder empty, so their cell HTML is empty too.
 */
public class IssueValueServiceImpl implements IssueValueService {

    private final CustomFieldManager customFieldManager;
    private final IssueLinkManager issueLinkManager;
    private final CommentManager commentManager;
    /**
     * Used only for the zero-duration text in fillDuration.
     */
    private final JiraDurationUtils durationUtils;

    public IssueValueServiceImpl(CustomFieldManager customFieldManager, IssueLinkManager issueLinkManager,
                                 CommentManager commentManager, JiraDurationUtils durationUtils) {
        this.customFieldManager = customFieldManager;
        this.issueLinkManager = issueLinkManager;
        this.commentManager = commentManager;
        this.durationUtils = durationUtils;
    }

    @Override
    public boolean shouldPopulateCellValues(Column column, Cell cell) {
        // The populated flag set at the end of populateCellValues makes this false, so a cell is
        // filled once.
        return !cell.isValuesPopulated();
    }

    /**
     * Built-in columns go by their enum, so a user name column gets its person column's values; it
     * exports value (the user name) where the person column exports the display name. Other
     * columns are read as custom fields.
     */
    @Override
    public void populateCellValues(Column column, Issue issue, Cell cell, Workbook workbook, HtmlValueHolder holder) {
        FieldValueContainer container = new FieldValueContainer();
        if (column.getColumnKeyEnum() != null) {
            populateSystemValues(column.getColumnKeyEnum(), issue, container, holder);
        } else {
            // The column's value is used as the custom field id; when no field matches, the
            // container stays empty.
            CustomField cf = customFieldManager.getCustomFieldObject(column.getValue());
            if (cf != null) {
                // Date-only formatting is chosen when the field type key ends in ":datepicker";
                // datetime fields keep the full clipboard format.
                fill(container, holder, issue.getCustomFieldValue(cf), cf.getCustomFieldType().getKey().endsWith(":datepicker"));
            }
        }
        // All three values and the populated flag are set together, so a re-read is skipped even
        // when the field was empty.
        cell.setValue(container.value);
        cell.setVisibleValue(container.visibleValue);
        cell.setOriginalValue(container.valueSource);
        cell.setValuesPopulated(true);
    }

    private void populateSystemValues(ColumnEnum columnEnum, Issue issue, FieldValueContainer c, HtmlValueHolder holder) {
        switch (columnEnum) {
            case ISSUE_TYPE: fill(c, holder, issue.getIssueType(), false); break;
            // The issue itself is passed in; both token and text reduce it to its key, and the
            // holder also gets the key placeholder.
            case ISSUE_KEY: fill(c, holder, issue, false); break;
            case SUMMARY: fill(c, holder, issue.getSummary(), false); break;
            case ASSIGNE: fill(c, holder, issue.getAssignee(), false); break;
            case REPORTER: fill(c, holder, issue.getReporter(), false); break;
            case CREATOR: fill(c, holder, issue.getCreator(), false); break;
            case PRIORITY: fill(c, holder, issue.getPriority(), false); break;
            case STATUS: fill(c, holder, issue.getStatus(), false); break;
            case RESOLUTION: fill(c, holder, issue.getResolution(), false); break;
            case CREATED: fill(c, holder, issue.getCreated(), false); break;
            case UPDATED: fill(c, holder, issue.getUpdated(), false); break;
            case RESOLVED: fill(c, holder, issue.getResolutionDate(), false); break;
            case DUEDATE: fill(c, holder, issue.getDueDate(), true); break;
            case AFFECTS_VERSIONS: fill(c, holder, issue.getAffectedVersions(), false); break;
            case FIX_VERSIONS: fill(c, holder, issue.getFixVersions(), false); break;
            case COMPONENTS: fill(c, holder, issue.getComponents(), false); break;
            case DESCRIPTION: fill(c, holder, issue.getDescription(), false); break;
            case ENVIRONMENT: fill(c, holder, issue.getEnvironment(), false); break;
            case LABELS: fill(c, holder, issue.getLabels(), false); break;
            case PROJECT: fill(c, holder, issue.getProjectObject(), false); break;
            case SECURITY_LEVEL:
                // The security level's name is read from the level's "name" attribute; an issue
                // with no level gives null and an empty cell.
                fill(c, holder, issue.getSecurityLevel() == null ? null : issue.getSecurityLevel().getString("name"), false);
                break;
            case SUB_TASKS: fill(c, holder, issue.getSubTaskObjects(), false); break;
            case VOTES: fill(c, holder, issue.getVotes(), false); break;
            case WATCHERS: fill(c, holder, issue.getWatches(), false); break;
            // Only a sub-task has a parent; for any other issue null is passed and the cell stays
            // empty.
            case PARENT: fill(c, holder, issue.isSubTask() ? issue.getParentObject() : null, false); break;
            // Counts; an issue without any stays empty. The export replaces them with file links
            // or the comment texts.
            case ATTACHMENT: fill(c, holder, count(issue.getAttachments()), false); break;
            // count turns an empty list into null, so an issue with no comments shows nothing
            // rather than 0.
            case COMMENT: fill(c, holder, count(commentManager.getComments(issue)), false); break;
            case IMAGES: fillImages(c, holder, issue); break;
            case LINKED_ISSUES: fillLinks(c, holder, issue); break;
            case ORIGINAL_ESTIMATE:
            case REMAINING_ESTIMATE:
            case TIME_SPENT:
                fillDuration(c, time(issue, columnEnum));
                break;
            case SUM_OF_ORIGINAL_ESTIMATE:
            case SUM_OF_REMAINING_ESTIMATE:
            case SUM_OF_TIME_SPENT:
                Long sum = aggregate(issue, columnEnum);
                if (sum != null) {
                    // Hours with an "h" suffix, which the exporters strip and style as hours.
                    c.valueSource = sum;
                    // Seconds become hours with two decimals, rounded half up, with trailing zeros
                    // dropped. For example, 5400 gives "1.5h" and 3600 gives "1h".
                    c.value = BigDecimal.valueOf(sum).divide(BigDecimal.valueOf(3600), 2, RoundingMode.HALF_UP)
                            .stripTrailingZeros().toPlainString() + "h";
                    c.visibleValue = c.value;
                }
                break;
            // Uses time spent against the remaining estimate.
            case PROGRESS: fill(c, holder, percent(issue.getTimeSpent(), issue.getEstimate()), false); break;
            case SUM_OF_PROGRESS:
                // The same ratio computed over the issue plus its sub-tasks.
                fill(c, holder, percent(aggregate(issue, ColumnEnum.TIME_SPENT), aggregate(issue, ColumnEnum.REMAINING_ESTIMATE)), false);
                break;
            case WORK_RATIO:
                Long estimate = issue.getOriginalEstimate();
                Long spent = issue.getTimeSpent();
                // Time spent as a whole percentage of the original estimate: 7200 spent against
                // 3600 gives 200. A missing or zero estimate gives null.
                fill(c, holder, estimate == null || estimate == 0 ? null : (spent == null ? 0 : spent) * 100 / estimate, false);
                break;
            case LAST_VIEWED:
                // Not on the issue; the host's HTML is cached per issue.
                c.valueSource = issue.getId();
                break;
            default:
                // JFLAG: the plugin's own flag is kept on no issue, so the cell stays empty.
                break;
        }
    }

    /**
     * A collection (or the options of a cascading select's map) gives one list entry and one
     * holder fragment per item.
     */
    private void fill(FieldValueContainer c, HtmlValueHolder holder, Object raw, boolean dateOnly) {
        // valueSource keeps the raw object, including a map, before the map is replaced by its
        // values.
        c.valueSource = raw;
        if (raw instanceof Map) {
            // For a cascading select this yields its options in the map's order, so parent and
            // child become two list entries.
            raw = ((Map<?, ?>) raw).values();
        }
        if (raw instanceof Collection) {
            List<Object> values = new ArrayList<Object>();
            List<Object> visibleValues = new ArrayList<Object>();
            for (Object item : (Collection<?>) raw) {
                // Each item gets a value token, a shown text and its own HTML fragment, so the
                // three lists stay index-aligned.
                values.add(token(item, dateOnly));
                visibleValues.add(text(item, dateOnly));
                HtmlValueHolder itemHolder = new HtmlValueHolder();
                putHtmlValues(itemHolder, item, dateOnly);
                holder.getListValues().add(itemHolder);
            }
            c.value = values;
            c.visibleValue = visibleValues;
        } else if (raw != null) {
            c.value = token(raw, dateOnly);
            // Numbers stay numeric for display, so exporters can format them; any other value
            // shows as its text.
            c.visibleValue = raw instanceof Number ? raw : text(raw, dateOnly);
            putHtmlValues(holder, raw, dateOnly);
        }
    }

    /**
     * What the input side looks an item up by: option or sprint id, user name, the name or key otherwise.
     * Numbers stay numbers.
     */
    private static Object token(Object o, boolean dateOnly) {
        // Options and sprints become id strings and users become user names, which the input side
        // can resolve back. Other objects fall back to text.
        if (o instanceof Option) {
            return String.valueOf(((Option) o).getOptionId());
        } else if (o instanceof Sprint) {
            return String.valueOf(((Sprint) o).getId());
        } else if (o instanceof ApplicationUser) {
            return ((ApplicationUser) o).getName();
        } else if (o instanceof IssueConstant) {
            return ((IssueConstant) o).getName();
        } else if (o instanceof Number) {
            return o;
        }
        return text(o, dateOnly);
    }

    private static String text(Object o, boolean dateOnly) {
        if (o instanceof Option) {
            return ((Option) o).getValue();
        } else if (o instanceof ApplicationUser) {
            // Shown as the display name, while token keeps the user name for editing.
            return ((ApplicationUser) o).getDisplayName();
        } else if (o instanceof IssueConstant) {
            return ((IssueConstant) o).getNameTranslation();
        } else if (o instanceof Issue) {
            return ((Issue) o).getKey();
        } else if (o instanceof Project) {
            return ((Project) o).getName();
        } else if (o instanceof Version) {
            return ((Version) o).getName();
        } else if (o instanceof ProjectComponent) {
            return ((ProjectComponent) o).getName();
        } else if (o instanceof Label) {
            return ((Label) o).getLabel();
        } else if (o instanceof Sprint) {
            return ((Sprint) o).getName();
        } else if (o instanceof Group) {
            return ((Group) o).getName();
        } else if (o instanceof Date) {
            // A date-only column uses the simple clipboard format; other dates include the time.
            return DateFormatter.format(o, dateOnly ? DateFormatter.CLIPBOARD_DATE_FORMAT_SIMPLE : DateFormatter.CLIPBOARD_DATE_FORMAT);
        } else if (o instanceof Double) {
            // 5.0 shows as 5
            return BigDecimal.valueOf((Double) o).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(o);
    }

    private static void putHtmlValues(HtmlValueHolder holder, Object o, boolean dateOnly) {
        // The base placeholder always gets the escaped text. The extra placeholders depend on the
        // object's type.
        holder.getValues().put(CellHtmlGeneratorImpl.BASE_VALUE_PLACEHOLDER, escape(text(o, dateOnly)));
        if (o instanceof Issue) {
            holder.getValues().put(CellHtmlGeneratorImpl.ISSUEKEY_PLACEHOLDER, escape(((Issue) o).getKey()));
        } else if (o instanceof Project) {
            holder.getValues().put(CellHtmlGeneratorImpl.PROJECT_KEY_PLACEHOLDER, escape(((Project) o).getKey()));
        } else if (o instanceof IssueConstant && ((IssueConstant) o).getIconUrl() != null) {
            // Relative icon urls get the context path, as Jira's own templates do.
            String iconUrl = ((IssueConstant) o).getIconUrl();
            // Urls starting with "http" are kept as they are; any other url gets the context path
            // in front.
            holder.getValues().put(CellHtmlGeneratorImpl.ICONURL_PLACEHOLDER,
                    escape(iconUrl.startsWith("http") ? iconUrl : CellHtmlGeneratorImpl.context + iconUrl));
        }
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    private static Integer count(Collection<?> items) {
        // null and empty both give null, so the cell stays empty instead of showing 0.
        return items == null || items.isEmpty() ? null : items.size();
    }

    /**
     * Links in the exported form that IssueLinkDescription parses back, e.g.
     * "blocks : ABC-1 'Fix' (Blocks)"; sub-task links are left out.
     */
    private void fillLinks(FieldValueContainer c, HtmlValueHolder holder, Issue issue) {
        List<String> links = new ArrayList<String>();
        // Outward links are listed first, then inward ones, and the list order matches the holder
        // fragments.
        addLinks(links, holder, issueLinkManager.getOutwardLinks(issue.getId()), true);
        addLinks(links, holder, issueLinkManager.getInwardLinks(issue.getId()), false);
        c.value = links;
        c.visibleValue = links;
        c.valueSource = links;
    }

    private static void addLinks(List<String> links, HtmlValueHolder holder, List<IssueLink> issueLinks, boolean outward) {
        for (IssueLink link : issueLinks) {
            IssueLinkType type = link.getIssueLinkType();
            // Links of the host's sub-task link type are skipped, so the parent and sub-task
            // relation does not appear as a link.
            if (PluginConstants.JIRA_SUBTASK_LINK.equals(type.getName())) {
                continue;
            }
            // For an outward link the other issue is the destination and the outward wording is
            // used; for an inward link it is the source and the inward wording.
            Issue other = outward ? link.getDestinationObject() : link.getSourceObject();
            String description = outward ? type.getOutward() : type.getInward();
            links.add(description + " : " + other.getKey() + " '" + other.getSummary() + "' (" + type.getName() + ")");
            HtmlValueHolder itemHolder = new HtmlValueHolder();
            itemHolder.getValues().put(CellHtmlGeneratorImpl.ISSUELINKNAME_PLACEHOLDER, escape(description));
            itemHolder.getValues().put(CellHtmlGeneratorImpl.ISSUEKEY_PLACEHOLDER, escape(other.getKey()));
            holder.getListValues().add(itemHolder);
        }
    }

    /**
     * The image attachments' file names, with a thumbnail per image in the holder.
     */
    private static void fillImages(FieldValueContainer c, HtmlValueHolder holder, Issue issue) {
        List<String> names = new ArrayList<String>();
        for (Attachment attachment : issue.getAttachments()) {
            // Only attachments that the export treats as images are listed, so other files do not
            // appear here.
            if (ExportServiceRunnable.isImageTypeAttachment(attachment)) {
                names.add(attachment.getFilename());
                HtmlValueHolder itemHolder = new HtmlValueHolder();
                // The thumbnail url is built from the attachment id under the context path.
                itemHolder.getValues().put(CellHtmlGeneratorImpl.ICONURL_PLACEHOLDER, CellHtmlGeneratorImpl.context
                        + "/secure/thumbnail/" + attachment.getId() + "/_thumb_" + attachment.getId() + ".png");
                itemHolder.getValues().put(CellHtmlGeneratorImpl.TITLE_PLACEHOLDER, escape(attachment.getFilename()));
                holder.getListValues().add(itemHolder);
            }
        }
        c.value = names;
        c.visibleValue = names;
        c.valueSource = names;
    }

    /**
     * Seconds as minutes for editing ("150m") and as hours for showing (2.5). Zero shows as Jira's
     * own text ("0 minutes"), which the export leaves blank.
     */
    private void fillDuration(FieldValueContainer c, Long seconds) {
        if (seconds != null) {
            c.valueSource = seconds;
            // Integer division rounds down to whole minutes: 9000 seconds gives "150m" and 90
            // seconds gives "1m".
            c.value = seconds / 60 + "m";
            // Any non-zero value shows as fractional hours, so 9000 seconds shows as 2.5.
            c.visibleValue = seconds == 0 ? durationUtils.getFormattedDuration(seconds) : (Object) (seconds / 3600d);
        }
    }

    private static Long time(Issue issue, ColumnEnum columnEnum) {
        switch (columnEnum) {
            case ORIGINAL_ESTIMATE:
            case SUM_OF_ORIGINAL_ESTIMATE:
                return issue.getOriginalEstimate();
            case REMAINING_ESTIMATE:
            case SUM_OF_REMAINING_ESTIMATE:
                return issue.getEstimate();
            default:
                // TIME_SPENT, SUM_OF_TIME_SPENT and any other column fall to time spent.
                return issue.getTimeSpent();
        }
    }

    /**
     * The issue's own time plus its sub-tasks'; null when none of them has any.
     */
    private static Long aggregate(Issue issue, ColumnEnum columnEnum) {
        // Starts from the issue's own time and adds each sub-task's non-null time. For example, an
        // issue with none and sub-tasks with 3600 and none gives 3600.
        Long sum = time(issue, columnEnum);
        for (Issue subTask : issue.getSubTaskObjects()) {
            Long subTaskTime = time(subTask, columnEnum);
            if (subTaskTime != null) {
                sum = sum == null ? subTaskTime : sum + subTaskTime;
            }
        }
        return sum;
    }

    /**
     * Spent time as a whole percentage of spent plus remaining; null when both are empty.
     */
    private static Long percent(Long spent, Long remaining) {
        long total = (spent == null ? 0 : spent) + (remaining == null ? 0 : remaining);
        // Integer division truncates: 3600 spent and 10800 remaining give 3600 × 100 / 14400 = 25.
        return total == 0 ? null : (spent == null ? 0 : spent) * 100 / total;
    }
}
