/*
 * Implements the entity helper by delegating to injected Jira managers: it resolves projects,
 * versions, components, security levels and link types by name or id, creates versions and
 * components, and maps priorities and statuses to plugin priority objects. The version, component
 * and security-level finders return null when nothing matches, while the link-type finder returns
 * -1. Both create methods drop any text up to and including the first underscore from the
 * requested name.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.PluginPriority;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class JiraEntityHelperImpl implements JiraEntityHelper {

	private final VersionManager versionManager;
	private final ProjectComponentManager projectComponentManager;
	private final LocaleManager localeManager;
	private final ProjectManager projectManager;
	private final IssueSecurityLevelManager securityLevelManager;
	private final StatusManager statusManager;
	private final PriorityManager prioManager;
	private final IssueLinkTypeManager issueLinkTypeManager;

	public JiraEntityHelperImpl(VersionManager versionManager, ProjectComponentManager projectComponentManager,
			LocaleManager localeManager, ProjectManager projectManager, IssueSecurityLevelManager securityLevelManager,
			StatusManager statusManager, PriorityManager prioManager, IssueLinkTypeManager issueLinkTypeManager) {
		this.versionManager = versionManager;
		this.projectComponentManager = projectComponentManager;
		this.localeManager = localeManager;
		this.projectManager = projectManager;
		this.securityLevelManager = securityLevelManager;
		this.statusManager = statusManager;
		this.prioManager = prioManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	@Override
	public Project getProject(Issue issue, Row row, RowValidationWrapper validationWrapper) {
		Project project = null;
		if (issue != null) {
			project = issue.getProjectObject();
		} else {
			if (!row.getCells().containsKey(ColumnEnum.PROJECT.getId())) {
				return null;
			}
			project = projectManager.getProjectObjByName(String.valueOf(row.getCells().get(ColumnEnum.PROJECT.getId()).getValue()));
			if (project == null) {
				project = projectManager.getProjectObj(Long.parseLong(String.valueOf(row.getCells().get(ColumnEnum.PROJECT.getId()).getValue())));
			}
		}
		return project;
	}

	@Override
	public Long findVersionByName(Long projectId, String name) {
		// The name lookup is limited to the given project.
		Version version = versionManager.getVersion(projectId, name);
		if (version != null)
			return version.getId();
		return null;
	}

	@Override
	public Version createVersion(Project project, String versionName) {
		try {
			if (project == null)
				return null;
			// For new_1.0 the created version is 1.0; with no underscore indexOf gives -1, so the
			// whole name is kept. A CreateException is rewrapped as a ValidationException with its
			// message.
			return versionManager.createVersion(
					versionName.substring(versionName.indexOf("_") + 1, versionName.length()), null, null,
					project.getId(), null);
		} catch (CreateException e1) {
			throw new ValidationException("Can not create version: " + versionName + ". Exception: " + e1.getMessage());
		}
	}

	@Override
	public Long findComponentByName(String name, Long projectId) {
		ProjectComponent comp = projectComponentManager.findByComponentName(projectId, name);
		if (comp != null)
			return comp.getId();
		return null;

	}

	@Override
	public Long findSecurityLevelByName(String name) {
		// Takes the first level the manager returns for the name, so when several levels share a
		// name the choice follows that order; null when none match.
		Iterator<IssueSecurityLevel> iterator = securityLevelManager.getIssueSecurityLevelsByName(name).iterator();
		if (iterator.hasNext()) {
			IssueSecurityLevel level = iterator.next();
			return level.getId();
		}
		return null;
	}

	@Override
	public ProjectComponent createComponent(Project project, String name, ApplicationUser user) {
		// Same underscore stripping as createVersion; the description is null, the lead is the
		// user's name and the assignee type is copied from the project.
		return projectComponentManager.create(name.substring(name.indexOf("_") + 1, name.length()), null, user.getName(), project.getAssigneeType(),
				project.getId());
	}

	@Override
	public String getNumericAsString(ApplicationUser user, Object number, boolean appendH) {
		if (number instanceof Number) {
			// intValue truncates, so any value strictly between -1 and 1, such as 0.5, returns
			// null just like zero.
			if (((Number) number).intValue() == 0)
				return null;
			// Formats with the user's locale: 1234.5 gives 1,234.5 in English or 1.234,5 in
			// German, with h appended when asked.
			Locale locale = localeManager.getLocaleFor(user);
			NumberFormat f = NumberFormat.getInstance(locale);
			String formatted = f.format(number);
			return formatted + (appendH ? "h" : "");
		}
		// Non-numeric input, including null, returns null.
		return null;
	}

	@Override
	public List<PluginPriority> getPriorities() {
		List<PluginPriority> prios = new ArrayList<PluginPriority>();
		// Each priority keeps its translated name and sequence, in the order the manager returns
		// them.
		for (Priority prio : prioManager.getPriorities()) {
			PluginPriority pluginPrio = new PluginPriority();
			pluginPrio.setName(prio.getNameTranslation());
			pluginPrio.setSequence(prio.getSequence());
			prios.add(pluginPrio);
		}
		return prios;
	}

	@Override
	public List<PluginPriority> getStatuses() {
		List<PluginPriority> statuses = new ArrayList<PluginPriority>();
		// Statuses reuse the PluginPriority type to carry their translated name and sequence.
		for (Status status : statusManager.getStatuses()) {
			PluginPriority pluginPrio = new PluginPriority();
			pluginPrio.setName(status.getNameTranslation());
			pluginPrio.setSequence(status.getSequence());
			statuses.add(pluginPrio);
		}
		return statuses;
	}

	@Override
	public Long getIssueLinkTypeId(String issueLinkTypeName) {
		// Matches the link type name exactly and case-sensitively; the false argument keeps system
		// link types in the list.
		for (IssueLinkType type : issueLinkTypeManager.getIssueLinkTypes(false)) {
			if (issueLinkTypeName.equals(type.getName())) {
				return type.getId();
			}
		}
		// -1 rather than null signals that no link type has this name.
		return -1L;
	}

	@Override
	public Set<String> getIssueTypesForProject(Project project) {
		// A set, so duplicate type names collapse; only non-subtask types are kept.
		Set<String> types = new HashSet<String>();
		for (IssueType type : project.getIssueTypes()) {
			if (!type.isSubTask())
				types.add(type.getName());
		}
		return types;
	}

	@Override
	public Set<String> getSubtaskTypesForProject(Project project) {
		// Counterpart of the method above, keeping only subtask type names.
		Set<String> subtaskTypes = new HashSet<String>();
		for (IssueType issueType : project.getIssueTypes()) {
			if (issueType.isSubTask()) {
				subtaskTypes.add(issueType.getName());
			}
		}
		return subtaskTypes;
	}

	@Override
	public String getInwardDescription(Long typeId) {
		// Returns the inward phrase of the link type with this id; getOutwardDescription gives the
		// other direction.
		return issueLinkTypeManager.getIssueLinkType(typeId).getInward();
	}

	@Override
	public String getOutwardDescription(Long typeId) {
		return issueLinkTypeManager.getIssueLinkType(typeId).getOutward();
	}
}
