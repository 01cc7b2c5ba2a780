/*
 * Builds, once when the class loads, a fixed group of Column definitions for the Jexcel-specific
 * and internal columns, and hands them out through the ColumnConstant getters. One static block
 * creates each Column and sets its flags, labels and value, taking most types and widths from
 * ColumnEnum entries. It then sorts them into sets: parent, attachment, comment and flag go into
 * the static-column set, and the assignee, creator and reporter full-name columns go into the
 * user-name set. Three heading keys form the ever-present set. The virtual ID and the two custom
 * user-name columns are in no set and are reached only through their own getters.
 */
package com.obsabex.jira.jexcel.pojo;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds constants for Jexcel specific columns.
 */
public class JexcelColumnConstant implements ColumnConstant {

	/**
	 * These three sets get their values from their declarations before the static block runs,
	 * because static initialisers execute in textual order. The block only adds to them.
	 */
	private static final Set<Column> STATIC_COLUMNS = new HashSet<Column>();
	/**
	 * Holds heading keys as plain strings, not Column objects.
	 */
	private static final Set<String> EVER_PRESENT_COLUMNS = new HashSet<String>();
	private static final Set<Column> USER_NAME_COLUMNS = new HashSet<Column>();
	/**
	 * Each of these finals is assigned exactly once in the static block below. The compiler
	 * rejects the class if one is left unassigned or assigned twice.
	 */
	private static final Column PARENT_COLUMN;
	private static final Column ATTACHMENT_COLUMN;
	private static final Column COMMENT_COLUMN;
	private static final Column ASSIGNEE_USER_NAME;
	private static final Column CREATOR_USER_NAME;
	private static final Column REPORTER_USER_NAME;
	private static final Column CUSTOM_MULTI_USER_NAME;
	private static final Column CUSTOM_USER_NAME;
	private static final Column FLAG_COLUMN;
	private static final Column VIRTUAL_ID;

	static {

		// Shadow columns and other internal columns
		VIRTUAL_ID = new Column();
		// This is read-only for edits but explicitly not for creates. The other columns here that
		// set create read-only set it to true.
		VIRTUAL_ID.setReadOnly(true);
		VIRTUAL_ID.setCreateReadOnly(false);
		VIRTUAL_ID.setNotNavigable(true);
		VIRTUAL_ID.setValue("virtualid");
		VIRTUAL_ID.setLabel("Issue ID");
		VIRTUAL_ID.setOriginalLabel("Issue ID");

		FLAG_COLUMN = new Column();
		FLAG_COLUMN.setColumnKeyEnum(ColumnEnum.JFLAG);
		FLAG_COLUMN.setCssClassName("com-obsabex-jexcel-flag-issue");
		FLAG_COLUMN.setLabel("Flagged (JExcel)");
		FLAG_COLUMN.setOriginalLabel("Flagged (JExcel)");
		FLAG_COLUMN.setType(ColumnEnum.JFLAG.getType());
		FLAG_COLUMN.setValue(ColumnEnum.JFLAG.getId());
		FLAG_COLUMN.setWidth(ColumnEnum.JFLAG.getDefaultWidth());
		// The flag column is the only column here set to not read-only.
		FLAG_COLUMN.setReadOnly(false);
		FLAG_COLUMN.setNotNavigable(true);

		// This column gets no label, type or column key enum. Only its width, flags, value and
		// user-name marker are set, and the width is taken from the assignee entry.
		CUSTOM_MULTI_USER_NAME = new Column();
		CUSTOM_MULTI_USER_NAME.setWidth(ColumnEnum.ASSIGNE.getDefaultWidth());
		CUSTOM_MULTI_USER_NAME.setReadOnly(true);
		CUSTOM_MULTI_USER_NAME.setCreateReadOnly(true);
		CUSTOM_MULTI_USER_NAME.setNotNavigable(true);
		CUSTOM_MULTI_USER_NAME.setValue("custom-multi-user-name");
		CUSTOM_MULTI_USER_NAME.setIsUsername(true);

		CUSTOM_USER_NAME = new Column();
		CUSTOM_USER_NAME.setWidth(ColumnEnum.ASSIGNE.getDefaultWidth());
		CUSTOM_USER_NAME.setReadOnly(true);
		CUSTOM_USER_NAME.setCreateReadOnly(true);
		CUSTOM_USER_NAME.setNotNavigable(true);
		CUSTOM_USER_NAME.setValue("custom-user-name");
		CUSTOM_USER_NAME.setIsUsername(true);

		ASSIGNEE_USER_NAME = new Column();
		ASSIGNEE_USER_NAME.setLabel("Assignee (Full name)");
		ASSIGNEE_USER_NAME.setOriginalLabel("Assignee (Full name)");
		ASSIGNEE_USER_NAME.setType(ColumnEnum.ASSIGNE.getType());
		ASSIGNEE_USER_NAME.setWidth(ColumnEnum.ASSIGNE.getDefaultWidth());
		ASSIGNEE_USER_NAME.setValue("assignee-username");
		ASSIGNEE_USER_NAME.setReadOnly(true);
		ASSIGNEE_USER_NAME.setCreateReadOnly(true);
		ASSIGNEE_USER_NAME.setNotNavigable(true);
		ASSIGNEE_USER_NAME.setColumnKeyEnum(ColumnEnum.ASSIGNE);
		ASSIGNEE_USER_NAME.setIsUsername(true);

		CREATOR_USER_NAME = new Column();
		CREATOR_USER_NAME.setLabel("Creator (Full name)");
		CREATOR_USER_NAME.setOriginalLabel("Creator (Full name)");
		CREATOR_USER_NAME.setType(ColumnEnum.CREATOR.getType());
		CREATOR_USER_NAME.setWidth(ColumnEnum.CREATOR.getDefaultWidth());
		CREATOR_USER_NAME.setValue("creator-username");
		CREATOR_USER_NAME.setReadOnly(true);
		CREATOR_USER_NAME.setCreateReadOnly(true);
		CREATOR_USER_NAME.setNotNavigable(true);
		CREATOR_USER_NAME.setColumnKeyEnum(ColumnEnum.CREATOR);
		CREATOR_USER_NAME.setIsUsername(true);

		REPORTER_USER_NAME = new Column();
		REPORTER_USER_NAME.setLabel("Reporter (Full name)");
		REPORTER_USER_NAME.setOriginalLabel("Reporter (Full name)");
		REPORTER_USER_NAME.setType(ColumnEnum.REPORTER.getType());
		REPORTER_USER_NAME.setWidth(ColumnEnum.REPORTER.getDefaultWidth());
		REPORTER_USER_NAME.setValue("reporter-username");
		REPORTER_USER_NAME.setReadOnly(true);
		REPORTER_USER_NAME.setCreateReadOnly(true);
		REPORTER_USER_NAME.setNotNavigable(true);
		REPORTER_USER_NAME.setColumnKeyEnum(ColumnEnum.REPORTER);
		REPORTER_USER_NAME.setIsUsername(true);

		PARENT_COLUMN = new Column();
		PARENT_COLUMN.setColumnKeyEnum(ColumnEnum.PARENT);
		PARENT_COLUMN.setCssClassName("com-obsabex-jexcel-parent-issue");
		PARENT_COLUMN.setLabel("Parent Issue Key (Jexcel)");
		PARENT_COLUMN.setOriginalLabel("Parent Issue Key (Jexcel)");
		PARENT_COLUMN.setType(ColumnEnum.PARENT.getType());
		PARENT_COLUMN.setValue(ColumnEnum.PARENT.getId());
		PARENT_COLUMN.setWidth(ColumnEnum.PROJECT.getDefaultWidth());
		// Create read-only is left at whatever Column defaults to, unlike the attachment and
		// comment columns.
		PARENT_COLUMN.setReadOnly(true);
		PARENT_COLUMN.setNotNavigable(true);

		ATTACHMENT_COLUMN = new Column();
		ATTACHMENT_COLUMN.setColumnKeyEnum(ColumnEnum.ATTACHMENT);
		ATTACHMENT_COLUMN.setCssClassName("com-obsabex-jexcel-attachment");
		ATTACHMENT_COLUMN.setLabel("Attachment (Jexcel)");
		ATTACHMENT_COLUMN.setOriginalLabel("Attachment (Jexcel)");
		ATTACHMENT_COLUMN.setType(ColumnEnum.ATTACHMENT.getType());
		ATTACHMENT_COLUMN.setValue(ColumnEnum.ATTACHMENT.getId());
		ATTACHMENT_COLUMN.setWidth(ColumnEnum.ATTACHMENT.getDefaultWidth());
		ATTACHMENT_COLUMN.setReadOnly(true);
		ATTACHMENT_COLUMN.setCreateReadOnly(true);
		ATTACHMENT_COLUMN.setNotNavigable(true);

		COMMENT_COLUMN = new Column();
		COMMENT_COLUMN.setColumnKeyEnum(ColumnEnum.COMMENT);
		COMMENT_COLUMN.setCssClassName("com-obsabex-jexcel-comment");
		COMMENT_COLUMN.setLabel("Comment (Jexcel)");
		COMMENT_COLUMN.setOriginalLabel("Comment (Jexcel)");
		COMMENT_COLUMN.setType(ColumnEnum.COMMENT.getType());
		COMMENT_COLUMN.setValue(ColumnEnum.COMMENT.getId());
		COMMENT_COLUMN.setWidth(ColumnEnum.COMMENT.getDefaultWidth());
		COMMENT_COLUMN.setReadOnly(true);
		COMMENT_COLUMN.setCreateReadOnly(true);
		COMMENT_COLUMN.setNotNavigable(true);

		// Gives the three columns distinct negative positions: flag -3, attachment -2, comment -1.
		// The parent column gets no position here.
		ATTACHMENT_COLUMN.setPosition(-2);
		COMMENT_COLUMN.setPosition(-1);
		FLAG_COLUMN.setPosition(-3);
		// A HashSet keeps no insertion order, so the add order below does not decide iteration
		// order.
		STATIC_COLUMNS.add(PARENT_COLUMN);

		STATIC_COLUMNS.add(ATTACHMENT_COLUMN);

		STATIC_COLUMNS.add(COMMENT_COLUMN);

		STATIC_COLUMNS.add(FLAG_COLUMN);

		EVER_PRESENT_COLUMNS.add("issue.column.heading.summary");
		EVER_PRESENT_COLUMNS.add("issue.column.heading.project");
		EVER_PRESENT_COLUMNS.add("issue.column.heading.issuetype");

		// The custom single and multi user-name columns are also marked as usernames but are not
		// added to this set.
		USER_NAME_COLUMNS.add(ASSIGNEE_USER_NAME);
		USER_NAME_COLUMNS.add(CREATOR_USER_NAME);
		USER_NAME_COLUMNS.add(REPORTER_USER_NAME);

	}

	@Override
	public Set<Column> getStaticColumns() {
		// Returns the shared static set itself, so a change made by one caller is seen by every
		// later caller.
		return STATIC_COLUMNS;
	}

	@Override
	public Set<String> getEverPresentColumns() {
		return EVER_PRESENT_COLUMNS;
	}

	@Override
	public Column getParentColumn() {
		return PARENT_COLUMN;
	}

	@Override
	public Column getAttachmentColumn() {
		return ATTACHMENT_COLUMN;
	}

	@Override
	public Column getCommentColumn() {
		return COMMENT_COLUMN;
	}

	@Override
	public Column getFlagColumn() {
		return FLAG_COLUMN;
	}

	@Override
	public Column getAssigneeUserName() {
		return ASSIGNEE_USER_NAME;
	}

	@Override
	public Column getCreatorUserName() {
		return CREATOR_USER_NAME;
	}

	@Override
	public Column getReporterUserName() {
		return REPORTER_USER_NAME;
	}

	@Override
	public Set<Column> getUserNameColumns() {
		return USER_NAME_COLUMNS;
	}

	@Override
	public Column getCustomUserName() {
		return CUSTOM_USER_NAME;
	}
	
	@Override
	public Column getCustomMultiUserName() {
		return CUSTOM_MULTI_USER_NAME;
	}
	
	@Override
	public Column getVirtualId() {
		return VIRTUAL_ID;
	}

}
