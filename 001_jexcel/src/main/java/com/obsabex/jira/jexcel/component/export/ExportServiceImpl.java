/*
 * Prepares a workbook for export and then runs the export itself on a new background thread.
 * createZip first changes the workbook in place. It appends the attachment, comment and image
 * columns the form requests, inserts username columns after person columns, loads the rows (capped
 * at 15 issues unless the form is pro) and sorts the columns. It then registers thread info under
 * the user key, which also names the thread, and passes every collaborator to an
 * ExportServiceRunnable. The static helpers build a zip file name from the username with special
 * characters removed.
 */
package com.obsabex.jira.jexcel.component.export;

import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.component.ColumnService;
import com.obsabex.jira.jexcel.component.ContentService;
import com.obsabex.jira.jexcel.component.HistoryFieldFormatter;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.ColumnComparator;
import com.obsabex.jira.jexcel.pojo.ColumnConstant;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.ExportForm;
import com.obsabex.jira.jexcel.pojo.MessageResolver;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExportServiceImpl implements ExportService {

    private final AttachmentManager attachmentManager;
    private final CommentManager commentManager;
    private final JExcelExporterI jExcelExporterFactory;
    private final AvatarManager avatarManager;
    private final AvatarService avatarService;
    private final ColumnService columnService;
    private final ContentService contentService;
    private final HistoryFieldFormatter fieldFormatter;
    private final ColumnConstant columnConstant;
    private final IssueLinkManager issueLinkManager;

    /**
     * Row cap for non-pro exports, applied both to explicit issue key lists and to table content.
     */
    private static final int LITE_ROWS_LIMIT = 15;
    /**
     * Matched as a substring of the custom field type key. This key is also a substring of the
     * multi variant, so any check that must tell them apart has to test the multi key first.
     */
    private static final String JIRA_7_2_3_USER_PICKER = "userpicker";
    private static final String JIRA_7_2_3_MULTI_USER_PICKER = "multiuserpicker";
    private static final String FULL_NAME_SUFFIX = " (Full name)";
    /**
     * Character class of characters stripped from names, including whitespace; the trailing +
     * removes each run of them in one match.
     */
    private static final String SPEC_CHAR_REGEX = "[\\\\:*?\\\"/<>|!#<>$+%'&\u00b4\\{}=:@\\s]+";

    public ExportServiceImpl(AttachmentManager attachmentManager, CommentManager commentManager, JExcelExporterI jExcelExporterFactory, AvatarManager avatarManager,
                             AvatarService avatarService, ColumnService columnService, ContentService contentService, HistoryFieldFormatter fieldFormatter,
                             ColumnConstant columnConstant, IssueLinkManager issueLinkManager) {
        this.attachmentManager = attachmentManager;
        this.commentManager = commentManager;
        this.jExcelExporterFactory = jExcelExporterFactory;
        this.avatarManager = avatarManager;
        this.avatarService = avatarService;
        this.columnService = columnService;
        this.contentService = contentService;
        this.fieldFormatter = fieldFormatter;
        this.columnConstant = columnConstant;
        this.issueLinkManager = issueLinkManager;
    }

    @Override
    public void createZip(Workbook workbook, ExportForm form, ApplicationUser user, MessageResolver msg) throws IOException, ColumnLayoutStorageException, ColumnLayoutException {

        // Runs on the caller's thread, so column-layout exceptions reach the caller before any
        // thread is started.
        prepareWorkbookForExport(workbook, form, user);
        // The user key both names the thread and keys its ThreadInfoContainer entry, which is
        // registered before start so the runnable can find it.
        String threadName = user.getKey();
        ThreadInfoContainer.getInstance().putThreadInfo(
                threadName, ThreadInfoContainer.createThreadInfo(workbook, user));
        ExportServiceRunnable runnable = new ExportServiceRunnable(attachmentManager, commentManager, jExcelExporterFactory,
                avatarManager, avatarService, workbook, form, user, fieldFormatter,
                contentService, columnConstant, issueLinkManager, msg);
        // comment profile links of the HTML export start with the base URL
        runnable.setHost(ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));
        Thread exportThread = new Thread(runnable, threadName);
        // Returns without waiting, so the zip is produced asynchronously after createZip ends.
        exportThread.start();
    }

    private void prepareWorkbookForExport(Workbook workbook, ExportForm form, ApplicationUser user) throws ColumnLayoutStorageException, ColumnLayoutException {
        // This is the workbook's own list, so the additions below change the workbook directly.
        final List<Column> columns = workbook.getColumns();
        // Optional columns are appended only when the form asks for them and they are not already
        // contained.
        if (!columns.contains(columnConstant.getAttachmentColumn()) && form.isExportAttachments()) {
            columns.add(columnConstant.getAttachmentColumn());
        }
        if (!columns.contains(columnConstant.getCommentColumn()) && form.isExportComments()) {
            columns.add(columnConstant.getCommentColumn());
        }
        Column imageColumn = columnService.getColumnByEnum(ColumnEnum.IMAGES);
        if (!columns.contains(imageColumn) && form.isExportImages()) {
            columns.add(imageColumn);
        }
        if (form.isIncludeUsername()) {
            // Person columns are collected first and their username columns added afterwards.
            // Adding to columns while iterating workbook.getColumns(), the same list, would throw
            // a concurrent modification error.
            List<Column> personColumns = new ArrayList<>();
            for (Column column : workbook.getColumns()) {
                final NavigableField field = column.getNavigableField();
                if (field instanceof CustomField) {
                    CustomField customField = (CustomField) field;
                    // Custom fields count as person columns only when their type key contains a
                    // user picker key; other fields rely on ColumnEnum.isPerson.
                    if (!customField.getCustomFieldType().getKey().contains(JIRA_7_2_3_MULTI_USER_PICKER)
                            && !customField.getCustomFieldType().getKey().contains(JIRA_7_2_3_USER_PICKER)) {
                        continue;
                    }
                    personColumns.add(column);
                } else {
                    ColumnEnum columnEnum = column.getColumnKeyEnum();
                    if (columnEnum != null && columnEnum.isPerson()) {
                        personColumns.add(column);
                    }
                }
            }
            for (Column column : personColumns) {
                addUserNameColumn(columns, column);
            }
        }
        if (form.isExportFilteredData()) {
            // Non-pro exports keep at most the first 15 keys, and Math.min keeps subList in range:
            // 4 keys give subList(0, 4).
            workbook.setRows(contentService.createRowsByKeys(user, workbook, form.isPro() ?  form.getIssueKeys() :  form.getIssueKeys().subList(0, Math.min(LITE_ROWS_LIMIT, form.getIssueKeys().size()))));
        } else {
            // The last argument is 0 in pro mode and 15 otherwise.
            workbook.setRows(contentService.createTableContent(user, workbook, null, form.isPro() ? 0 : LITE_ROWS_LIMIT));
        }
        // Sorting after all insertions puts the appended and inserted columns in order.
        Collections.sort(workbook.getColumns(), new ColumnComparator());
    }

    /**
     * Places a username column right after the given person column and shifts later columns by
     * one. Unrecognised non-custom columns and non-picker custom fields add nothing.
     */
    private void addUserNameColumn(List<Column> columns, Column personColumn) {
        Column column;
        NavigableField field = personColumn.getNavigableField();
        final int position = personColumn.getPosition();
        switch (personColumn.getValue()) {
            case "assignee":
                column = columnConstant.getAssigneeUserName();
                break;
            case "reporter":
                column = columnConstant.getReporterUserName();
                break;
            case "creator":
                column = columnConstant.getCreatorUserName();
                break;
            default:
                if (field instanceof CustomField) {
                    CustomField customField = (CustomField) field;
                    // Custom fields get a copy of a template, so the per-field value and labels
                    // set below leave the shared constant unchanged.
                    column = createCustomUserName(customField);
                    if (column == null) return;
                    column.setValue(customField.getId());
                    column.setLabel(customField.getFieldName() + FULL_NAME_SUFFIX);
                    column.setOriginalLabel(customField.getFieldName() + FULL_NAME_SUFFIX);
                } else {
                    return;
                }
        }
        column.setNavigableField(field);
        // Example: a person column at 3 with others at 4 and 5. Those move to 5 and 6 and the new
        // column takes 4, while the person column stays at 3 because only positions greater than 3
        // shift.
        column.setPosition(position + 1);
        incrementPositions(columns, position);
        columns.add(column);
    }

    private Column createCustomUserName(CustomField customField) {
        Column column;
        // The multi key is tested first because the single user picker key is contained in it.
        if (customField.getCustomFieldType().getKey().contains(JIRA_7_2_3_MULTI_USER_PICKER)) {
            column = columnConstant.getCustomMultiUserName().copy();
        } else if (customField.getCustomFieldType().getKey().contains(JIRA_7_2_3_USER_PICKER)) {
            column = columnConstant.getCustomUserName().copy();
        } else {
            return null;
        }
        return column;
    }

    private void incrementPositions(List<Column> columns, int position) {
        for (Column c : columns) {
            int legacyPosition = c.getPosition();
            if (legacyPosition > position)
                c.setPosition(legacyPosition + 1);
        }
    }

    /**
     * For example, name report and username "a b@c" give report_abc.zip.
     */
    public static String createZipName(String name, String username) {
        return name + "_" + excludeSpecialChars(username) + ".zip";
    }

    public static String excludeSpecialChars(String name) {
        return name.replaceAll(SPEC_CHAR_REGEX, "");
    }
}
