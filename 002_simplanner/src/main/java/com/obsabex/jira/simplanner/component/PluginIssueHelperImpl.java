/*
 * Answers the planner's questions about Jira issues and their configuration: which board column a
 * subtask summary belongs to, which parent stories a set of subtasks still needs, whether an issue
 * has children or is a closed epic, and which issue types, link types and required create-screen
 * fields apply. Subtasks are tied to columns by one rule throughout: a column's subtask prefix
 * followed by " - " in the summary. Link-type ids come from PluginComponentManager's
 * issue-link-type cache, and column settings come from its settings helper. The nested comparators
 * order issues by type, project or board rank, and order sprints by state and then sequence.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentService;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.PlangleSprint;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class PluginIssueHelperImpl implements PluginIssueHelper {

	/**
	 * Orders issues by ascending issue type id, using the id's own compareTo.
	 */
	public static class IssueTypeComparator implements Comparator<Issue>{
		@Override
		public int compare(Issue o1, Issue o2) {
			return o1.getIssueTypeObject().getId().compareTo(o2.getIssueTypeObject().getId());
		}
	}
	/**
	 * The arguments are swapped, so issues sort by descending project id: an issue of project
	 * 10200 comes before one of project 10100.
	 */
	public static class ProjectComparator implements Comparator<Issue>{
		@Override
		public int compare(Issue o1, Issue o2) {
			return o2.getProjectObject().getId().compareTo(o1.getProjectObject().getId());
		}
	}
	/**
	 * Delegates to the agile rank service for the given rank field, so a sorted list follows board
	 * rank; collectMissingStories builds one from the proxy's rank field id.
	 */
	public static class RankComparator implements Comparator<Issue>{
		private final RankService rankService;
		private final long rankFieldId;
		public RankComparator(RankService rankService, long rankFieldId) {
			this.rankService = rankService;
			this.rankFieldId = rankFieldId;
		}
		@Override
		public int compare(Issue o1, Issue o2) {
			return rankService.compareIssuePosition(rankFieldId, o1, o2);
		}
	}
	public enum SprintComparator implements Comparator<PlangleSprint>{
		STATE_SORT{
			// Puts CLOSED before ACTIVE before FUTURE. Equal states, or a pair where either state
			// is any other value or null, give 0, which leaves the order to the next comparator in
			// a chain.
			@Override public int compare(PlangleSprint o1, PlangleSprint o2) {
				int result;
				if(Sprint.State.CLOSED.name().equals(o1.getState()) && 
						Sprint.State.ACTIVE.name().equals(o2.getState())){
					result = -1;
				}else if(Sprint.State.ACTIVE.name().equals(o1.getState()) &&
						Sprint.State.FUTURE.name().equals(o2.getState())){
					result = -1;
				}else if(Sprint.State.CLOSED.name().equals(o1.getState()) &&
						Sprint.State.FUTURE.name().equals(o2.getState())){
					result = -1;
				}else if(Sprint.State.CLOSED.name().equals(o2.getState()) &&
						Sprint.State.ACTIVE.name().equals(o1.getState())){
					result = 1;
				}else if(Sprint.State.ACTIVE.name().equals(o2.getState()) &&
						Sprint.State.FUTURE.name().equals(o1.getState())){
					result = 1;
				}else if(Sprint.State.CLOSED.name().equals(o2.getState()) &&
						Sprint.State.FUTURE.name().equals(o1.getState())){
					result = 1;
				}else{
					result = 0;
				}
				return result;
			}
		},
		SEQUENCE_SORT{
			// Sprints without a sequence come first, and two missing sequences tie; otherwise
			// natural order applies, so 3 comes before 7.
			@Override public int compare(PlangleSprint o1, PlangleSprint o2) {
				int result;
				if(o1.getSequence() == null && o2.getSequence() == null){
					result = 0;
				}else if(o1.getSequence() == null){
					result = -1;
				} else if(o2.getSequence() == null){
					result = 1;
				}else{
					result = o1.getSequence().compareTo(o2.getSequence());
				}
				return result;
			}
		};
		/**
		 * Tries each comparator in turn and returns the first non-zero result. With STATE_SORT
		 * then SEQUENCE_SORT, a CLOSED sprint comes before an ACTIVE one whatever their sequences,
		 * while two FUTURE sprints are ordered by sequence. With no comparators, every pair ties.
		 */
		public static Comparator<PlangleSprint> getComparator(final Comparator<PlangleSprint> ... comparators){
	        return new Comparator<PlangleSprint>() {

	            @Override
	            public int compare(PlangleSprint o1, PlangleSprint o2) {
	                for (Comparator<PlangleSprint> comparator : comparators) {
	                	int result = comparator.compare(o1, o2);
	                	if(result != 0){
	                		return result;
	                	}
	                }
	                return 0;
	            }
	        };
	    }
	}
	
	/**
	 * Fixed names that getSupportedIssueTypes puts ahead of every subtask type name.
	 */
	private static List<String> supportedStaticIssueTypes = new ArrayList<String>();
	
	static{
		supportedStaticIssueTypes.add("Epic");
		supportedStaticIssueTypes.add("Story");
	}
	
	private final IssueLinkManager issueLinkManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final CustomFieldManager customFieldManager;
	private final RankService rankService;
	private final FieldTypeCache fieldTypeCache;
	private final JiraVersionDependentService versionDependentService;
	
	public PluginIssueHelperImpl(IssueLinkManager issueLinkManager,
			IssueLinkTypeManager issueLinkTypeManager,
			CustomFieldManager customFieldManager,
			RankService rankService,
			FieldTypeCache fieldTypeCache,
			JiraVersionDependentServiceAccessor versionDependentServiceAccessor) {
		this.issueLinkManager = issueLinkManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.customFieldManager = customFieldManager;
		this.rankService = rankService;
		this.fieldTypeCache = fieldTypeCache;
		this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
	}

	/**
	 * Returns the first dynamic column whose prefix plus " - " begins the summary, or null. With
	 * prefix QA, "QA - login" matches but "Fix QA - login" does not; isSameLineSubtask would
	 * accept the latter, because it only tests containment. When prefixes overlap, column order
	 * decides.
	 */
	@Override
	public String parseSummary(Issue issue, String boardId) {
		for(String column: PluginComponentManager.getSettingsHelper().getDynamicColumnNamesForBoard(boardId)){
			ActivityColumnConfig config = PluginComponentManager.getSettingsHelper().getActivityColumnConfig(boardId, column);
			if(issue.getSummary().startsWith(config.getSubtaskPrefix() + " - ")){
				return column;
			}
		}
		return null;
	}

	/**
	 * Extends storyIds and stories in place with the parents of subtasks that carry no column
	 * prefix. Each parent's id is recorded at once, so several subtasks of one story add it only
	 * once. The list is re-sorted by board rank only when something was added.
	 */
	@Override
	public void collectMissingStories(List<Long> storyIds, List<Issue> stories, List<Issue> subtasks, String boardId) {
		boolean reorderNeeded = false;
		// collect new story ids
		for (Issue subtask : 
			subtasks) {
			if(!PluginComponentManager.getSettingsHelper().isSameLineSubtask(boardId, subtask.getSummary())){
				if(!storyIds.contains(subtask.getParentId())){
					Issue story = subtask.getParentObject();
					stories.add(story);
					storyIds.add(story.getId());
					reorderNeeded = true;
				}
			}
		}
		// reorder stories
		if(reorderNeeded){
			Collections.sort(stories, new RankComparator(rankService, 
					PluginComponentManager.getJiraProxy().getRankField().getIdAsLong().longValue()));
		}
	}

	/**
	 * True as soon as one outward link has either the epic-story or the story-subtask link type
	 * id; inward links are not examined.
	 */
	@Override
	public boolean hasChildren(MutableIssue issue) {
		List<IssueLink> links = issueLinkManager.getOutwardLinks(issue.getId());
		for (IssueLink issueLink : links) {
			if(issueLink.getLinkTypeId().equals(PluginComponentManager.getIssueLinkTypeCache().getEpicStoryLinkId()) || 
					issueLink.getLinkTypeId().equals(PluginComponentManager.getIssueLinkTypeCache().getStorySubtaskLinkId())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the prefix of the request's column and returns the first story-subtask child whose
	 * summary contains prefix plus " - ". It returns null for a null story or when no child
	 * matches.
	 */
	@Override
	public Issue findSubTaskForStory(MutableIssue story, PostData data) {
		if(story==null){
			return null;
		}
		ActivityColumnConfig config = PluginComponentManager.getSettingsHelper().getActivityColumnConfig(
				data.getBoardId(), data.getColumn());
		String subtaskPrefix = config.getSubtaskPrefix() + " - ";
		for (IssueLink link : issueLinkManager.getOutwardLinks(story.getId())) {
			if(link.getLinkTypeId().equals(PluginComponentManager.getIssueLinkTypeCache().getStorySubtaskLinkId())){
				Issue child = link.getDestinationObject();
				if(child.getSummary().contains(subtaskPrefix)){
					return child;
				}
			}
		}
		return null;
	}
	
	/**
	 * Only open rows of epic parentId in the given sprint are checked, and the first of those
	 * without a subtask gives false. Every other row is passed over, so an empty table yields
	 * true.
	 */
	@Override
	public boolean isChildlessEpic(Long parentId, List<Row> table, Long sprintId){
		for (Row row : table) {
			if(row.getParentEpicId() != null){
				if(row.getParentEpicId().equals(parentId) && !row.isClosed() && row.getSprintId().equals(sprintId)){
					if(row.getSubtask() != null){
						continue;
					}else{
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Only issues whose type name is exactly Epic qualify. Either an epic-status option of Done or
	 * any resolution is enough, so a resolved epic whose status is not Done still returns true.
	 */
	@Override
	public boolean isClosedEpic(Issue issue){
		boolean result = false;
		if(!"Epic".equals(issue.getIssueTypeObject().getName())){
			return false;
		}
		// The field is found by the agile epic-status type key; getCustomFieldByType throws when
		// there is no field of that type. If the stored field id no longer resolves, only the
		// resolution decides.
		CustomField epicStatusField = fieldTypeCache.getCustomFieldByType("com.pyxis.greenhopper.jira:gh-epic-status");
		if(epicStatusField != null){
			Object epicStatus = issue.getCustomFieldValue(epicStatusField);
			if(epicStatus != null){
				if("Done".equals(((LazyLoadedOption)epicStatus).getValue())){
					result = true;
				}
			}
		}
		if(issue.getResolutionId() != null){
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds a new list on each call, so callers can change it without touching the static names.
	 */
	@Override
	public List<String> getSupportedIssueTypes() {
		List<String> supportedTypes = new ArrayList<String>();
		supportedTypes.addAll(supportedStaticIssueTypes);
		supportedTypes.addAll(getSubtaskTypeNames());
		return supportedTypes;
	}

	@Override
	public boolean isSameLineSubtask(String boardId, String issueSummary) {
		for(String column: PluginComponentManager.getSettingsHelper().getDynamicColumnNamesForBoard(boardId)){
			ActivityColumnConfig config = PluginComponentManager.getSettingsHelper().getActivityColumnConfig(boardId, column);
			if(issueSummary.contains(config.getSubtaskPrefix() + " - ")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive name match over all issue types; the first match wins, and an unknown
	 * name gives null.
	 */
	@Override
	public String getIssueTypeId(String issueTypeName){
		Collection<IssueType> types = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
		for (IssueType issueType : types) {
			if(issueType.getName().equals(issueTypeName)){
				return issueType.getId();
			}
		}
		return null;
	}

	@Override
	public List<String> getSubtaskTypeNames(){
		List<String> subtaskTypes = new ArrayList<String>();
		Collection<IssueType> types = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
		for (IssueType issueType : types) {
			if(issueType.isSubTask()){
				subtaskTypes.add(issueType.getName());
			}
		}
		return subtaskTypes;
	}
	
	@Override
	public List<IssueType> getSubtaskTypes(){
		List<IssueType> subtaskTypes = new ArrayList<IssueType>();
		Collection<IssueType> types = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
		for (IssueType issueType : types) {
			if(issueType.isSubTask()){
				subtaskTypes.add(issueType);
			}
		}
		return subtaskTypes;
	}
	
	/**
	 * A non-epic, non-subtask type of the issue's own project yields the epic-story link id, and a
	 * subtask type yields the story-subtask link id. Epic is in neither set, so an Epic issue
	 * returns null.
	 */
	@Override
	public Long getIssueLinkTypeId(Issue issue) {
		if(getIssueTypesForProject(issue.getProjectId().toString()).
				contains(issue.getIssueTypeObject().getName())){
			return PluginComponentManager.getIssueLinkTypeCache().getEpicStoryLinkId();
		}else if(getSubtaskTypeNames().contains(issue.getIssueTypeObject().getName())){
			return PluginComponentManager.getIssueLinkTypeCache().getStorySubtaskLinkId();
		}
		return null;
	}
	
	@Override
	public Long getIssueLinkTypeId(String issueLinkTypeName) {
		Long result = null;
		// The first link type whose name matches exactly wins; with no match, result stays null.
		for(IssueLinkType type : issueLinkTypeManager.getIssueLinkTypes(false)){
			if(issueLinkTypeName.equals(type.getName())){
				result = type.getId();
				break;
			}
		}
		return result;
	}
	
	//issue types for epics are eliminated!
	@Override
	public Map<String, Set<String>> getIssueTypesForBoard(
			List<String> projectNames) {
		// Maps each project name to its standard type names, leaving out Epic and subtask types. A
		// repeated name just rewrites its own entry.
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		for (String projectName : projectNames) {
			Project project = ComponentAccessor.getProjectManager().getProjectObjByName(projectName);
			Set<String> types = new HashSet<String>();
			for(IssueType type : project.getIssueTypes()){
				if(!"Epic".equals(type.getName())){
					if(!type.isSubTask()){
						types.add(type.getName());
					}
				}
			}
			result.put(projectName, types);
		}
		return result;
	}
	
	//issue types for epics are eliminated!
	@Override
	public Set<String> getIssueTypesForProject(String projectId) {
		// Same filter as getIssueTypesForBoard, for a project given by its numeric id as text; a
		// non-numeric id makes Long.valueOf throw NumberFormatException.
		Project project = ComponentAccessor.getProjectManager().getProjectObj(Long.valueOf(projectId));
		Set<String> types = new HashSet<String>();
		for(IssueType type : project.getIssueTypes()){
			if(!"Epic".equals(type.getName())){
				if(!type.isSubTask()){
					types.add(type.getName());
				}
			}
		}
		return types;
	}
	
	
	
	/**
	 * Unlike getSubtaskTypeNames, only the named projects' types count, and the union drops
	 * repeats.
	 */
	public static Set<String> getSubtaskTypesForProjects(List<String> projects) {
		Set<String> subtaskTypes = new HashSet<String>();
		for (String projectName : projects) {
			Project project = ComponentAccessor.getProjectManager().getProjectObjByName(projectName);
			for(IssueType issueType : project.getIssueTypes()){
				if(issueType.isSubTask()){
					subtaskTypes.add(issueType.getName());
				}
			}
		}
		return subtaskTypes;
	}
	
	@Override
	public Set<String> getIssueTypesForCustomField(String customFieldId){
		Set<String> types = new HashSet<String>();
		
		CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(customFieldId);
		// The service's types are copied into a new set, so duplicates collapse and the caller
		// gets its own set.
		types.addAll(versionDependentService.getIssueTypesForCustomField(cf));
		
		return types;
	}
	
	@Override
	public String getPmTypeForIssue(Issue issue, PostData data){
		String result = null;
		// The custom field's name comes from board settings. The method returns null when no name
		// is set, no field has that name, or the issue holds no value.
		String pmTypeAttributeName = PluginComponentManager.getSettingsHelper().getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames());
		CustomField cf = null;
		if(pmTypeAttributeName != null && (cf = customFieldManager.getCustomFieldObjectByName(pmTypeAttributeName)) != null){
				Object customFieldValue = issue.getCustomFieldValue(cf);
				if(customFieldValue != null){
					result = customFieldValue.toString();
				}
			
		}
		return result;
	}
	
	/**
	 * Builds a map of project name to issue type name to the ids of fields the create screen both
	 * shows and requires. One blank issue per project takes each scheme type in turn, so the
	 * renderer sees that project and type.
	 */
	public Map<String, Map<String, Set<String>>> getRequiredFields(PostData data) {
		Map<String, Map<String, Set<String>>> requiredFields = new HashMap<String, Map<String, Set<String>>>();
		for (String projectName : data.getProjectNames()) {
			Project project = ComponentAccessor.getProjectManager().getProjectObjByName(projectName);
			HashMap<String, Set<String>> reqByPrj = new HashMap<String, Set<String>>();
			requiredFields.put(projectName, reqByPrj);
			MutableIssue nullIssue = ComponentAccessor.getIssueFactory().getIssue();
	        nullIssue.setProjectObject(project);
	        Collection<IssueType> issueTypesForProject = ComponentAccessor.getIssueTypeSchemeManager().getIssueTypesForProject(project);
	        for (IssueType issueType : issueTypesForProject) {
	        	//don't use getIssueTypesForProject - there are epics.
	            nullIssue.setIssueTypeObject(issueType);
	            Set<String> reqByType = new HashSet<String>();
	            reqByPrj.put(issueType.getName(), reqByType);
	            FieldScreenRenderer fieldScreenRenderer = ComponentAccessor.getFieldScreenRendererFactory().getFieldScreenRenderer(nullIssue,
	                    IssueOperations.CREATE_ISSUE_OPERATION);
	            for (FieldScreenRenderTab fieldScreenRenderTab : fieldScreenRenderer.getFieldScreenRenderTabs()) {
	                for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : fieldScreenRenderTab.getFieldScreenRenderLayoutItemsForProcessing()) {
	                	FieldLayoutItem fieldLayoutItem = fieldScreenRenderLayoutItem.getFieldLayoutItem();
	                	OrderableField field = fieldLayoutItem.getOrderableField();
	                	if(field.isShown(nullIssue)){
	                		String id = field.getId();
	                		if(fieldLayoutItem.isRequired()){
	                			//epic label could be required, but is supposed to be not required
	                			if(!field.getNameKey().equalsIgnoreCase(fieldTypeCache.getCustomFieldByType("com.pyxis.greenhopper.jira:gh-epic-label").getNameKey())){
	                				reqByType.add(id);
	                			}
	                		}
	                	}
	                }
	            }
	        }
		}
		return requiredFields;
	}
	
}
