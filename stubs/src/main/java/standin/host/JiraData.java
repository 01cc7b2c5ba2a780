// Part of the stand-in host: the in-memory Jira's data, read from the JSON data file; the entities implement the API types.
package standin.host;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.VersionImpl;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.ofbiz.core.entity.GenericValue;

/** The root of the data file; see sample-data.json. */
public class JiraData {
    public List<User> users = new ArrayList<User>();
    public List<Type> issueTypes = new ArrayList<Type>();
    public List<State> statuses = new ArrayList<State>();
    public List<Prio> priorities = new ArrayList<Prio>();
    public List<Res> resolutions = new ArrayList<Res>();
    public List<Level> securityLevels = new ArrayList<Level>();
    public List<ProjectData> projects = new ArrayList<ProjectData>();
    public List<FieldData> customFields = new ArrayList<FieldData>();
    public List<LinkType> linkTypes = new ArrayList<LinkType>();
    public List<SprintData> sprints = new ArrayList<SprintData>();
    public List<IssueData> issues = new ArrayList<IssueData>();
    /** Issue keys, highest rank first; issues left out follow in file order. */
    public List<String> rank = new ArrayList<String>();
    public List<FilterData> filters = new ArrayList<FilterData>();
    /** One map per Jira licence: application key to user limit. */
    public List<Map<String, Integer>> licenses = new ArrayList<Map<String, Integer>>();
    public Map<String, String> properties = new LinkedHashMap<String, String>();

    static Timestamp ts(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    static GenericValue gv(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new GenericValue(map);
    }

    public static class User implements ApplicationUser {
        public String name, key, displayName, email, locale;
        public List<String> groups = new ArrayList<String>();
        public boolean sysadmin;
        private String password;

        /** Written from the file only: no getter, so the password is never serialised. */
        public void setPassword(String password) {
            this.password = password;
        }

        boolean hasPassword(String given) {
            return password != null && password.equals(given);
        }

        public String getKey() {
            return key != null ? key : name;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName != null ? displayName : name;
        }

        public String getEmailAddress() {
            return email;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Issue types, statuses, priorities and resolutions. */
    public static class Constant implements IssueConstant {
        public String id, name, description, iconUrl;
        public Long sequence;

        public String getIconUrl() {
            return iconUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getSequence() {
            return sequence;
        }

        public String getNameTranslation() {
            // This stub gives back the plain name, while Jira returns the name translated for the
            // current user's locale when a translation exists.
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Type extends Constant implements IssueType {
        public boolean subTask;

        public boolean isSubTask() {
            return subTask;
        }

        public GenericValue getGenericValue() {
            // This stub fills only these four fields, while Jira's issue type entity also holds
            // fields such as the description and the icon URL.
            return gv("id", id, "name", name, "sequence", sequence, "style", subTask ? "jira_subtask" : null);
        }
    }

    public static class State extends Constant implements Status {
    }

    public static class Prio extends Constant implements Priority {
    }

    public static class Res extends Constant implements Resolution {
    }

    public static class Named {
        public Long id;
        public String name, description;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Level extends Named implements IssueSecurityLevel {
    }

    public static class Component extends Named implements ProjectComponent {
    }

    public static class ProjectData implements Project {
        public Long id, assigneeType;
        public String key, name, lead;
        /** Names of the project's issue types; all when left out. */
        public List<String> issueTypes = new ArrayList<String>();
        public List<Named> versions = new ArrayList<Named>();
        public List<Component> components = new ArrayList<Component>();
        final List<VersionImpl> versionObjects = new ArrayList<VersionImpl>();
        InMemoryJira jira;

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public Collection<IssueType> getIssueTypes() {
            List<IssueType> types = new ArrayList<IssueType>();
            for (Type type : jira.data.issueTypes) {
                if (issueTypes.isEmpty() || issueTypes.contains(type.name)) {
                    types.add(type);
                }
            }
            return types;
        }

        /** Jira's default when the file says nothing: 2, the project lead. */
        public Long getAssigneeType() {
            return assigneeType != null ? assigneeType : 2L;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public static class OptionData implements LazyLoadedOption {
        public Long id, sequence;
        public String value;

        public Long getOptionId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static class LinkType implements IssueLinkType {
        public Long id;
        public String name, inward, outward, style;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getInward() {
            return inward;
        }

        public String getOutward() {
            return outward;
        }

        boolean isSystem() {
            return style != null && style.startsWith("jira_");
        }
    }

    public static class SprintData implements Sprint {
        public Long id;
        public String name;
        public Sprint.State state;
        public Date startDate, endDate;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Sprint.State getState() {
            return state;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class FilterData {
        public Long id;
        public String name, description, owner, jql;
        /** Shared with everyone (a global share); otherwise private to its owner. */
        public boolean shared;
    }

    /** In the file: a link from the issue that holds it to the issue "to", by link type name. */
    public static class LinkData implements IssueLink {
        public String type, to;
        Long id, typeId, sourceId, destinationId, sequence;
        InMemoryJira jira;

        public Long getLinkTypeId() {
            return typeId;
        }

        public Long getDestinationId() {
            return destinationId;
        }

        public Issue getSourceObject() {
            return jira.issue(sourceId);
        }

        public Issue getDestinationObject() {
            return jira.issue(destinationId);
        }

        public IssueLinkType getIssueLinkType() {
            return jira.linkType(typeId);
        }
    }

    public static class CommentData implements Comment {
        public String author, body;
        public Date created, updated;
        InMemoryJira jira;

        public ApplicationUser getAuthorApplicationUser() {
            return jira.user(author);
        }

        public String getAuthorFullName() {
            User user = jira.user(author);
            return user == null ? author : user.getDisplayName();
        }

        public String getBody() {
            return body;
        }

        public Date getCreated() {
            return created;
        }

        public Date getUpdated() {
            return updated != null ? updated : created;
        }
    }

    /** One change group: who changed what when. */
    public static class HistoryData implements ChangeHistory {
        public String author;
        public Date created;
        public List<ItemData> items = new ArrayList<ItemData>();
        InMemoryJira jira;

        public ApplicationUser getAuthorObject() {
            return jira.user(author);
        }

        public List<ChangeItemBean> getChangeItemBeans() {
            return new ArrayList<ChangeItemBean>(items);
        }
    }

    public static class ItemData implements ChangeItemBean {
        public String field, from, fromString, to, toString;
        Timestamp created;

        public String getField() {
            return field;
        }

        public String getFromString() {
            return fromString;
        }

        public String getToString() {
            return toString;
        }

        public Timestamp getCreated() {
            return created;
        }
    }

    public static class AttachmentData implements Attachment {
        public Long id;
        public String filename, mimetype, author, content;
        public Date created;

        public Long getId() {
            return id;
        }

        public String getFilename() {
            return filename;
        }

        public String getMimetype() {
            return mimetype;
        }
    }

    public static final class LabelData implements Label {
        private final String label;

        LabelData(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LabelData && label.equals(((LabelData) o).label);
        }

        @Override
        public int hashCode() {
            return label.hashCode();
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
