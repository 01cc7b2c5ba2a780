// Part of the stand-in host: the in-memory Jira, loaded from a JSON data file, and its services.
package standin.host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionImpl;
import com.atlassian.jira.user.ApplicationUser;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import standin.host.JiraData.Constant;
import standin.host.JiraData.HistoryData;
import standin.host.JiraData.ItemData;
import standin.host.JiraData.LinkData;
import standin.host.JiraData.LinkType;
import standin.host.JiraData.Named;
import standin.host.JiraData.ProjectData;
import standin.host.JiraData.SprintData;
import standin.host.JiraData.User;

/**
 * Reads the JSON file into JiraData with Jackson and then wires it up: constants and options
 * without a sequence get their position in the file, and every id read moves the id counter past
 * it, so nextId never reuses one. Each entity also gets a back-reference to this object. Parents,
 * epic-link values and the file's links all become LinkData entries in one shared list. Issues
 * that the file's rank list leaves out are ranked after it, in file order. The service objects
 * built last read and change this state, which is held in concurrent or copy-on-write collections.
 */
public class InMemoryJira {
    /** Styles of the link types behind sub-tasks and the epic link. */
    static final String SUBTASK_LINK = "jira_subtask", EPIC_LINK = "jira_gh_epic_story";

    final JiraData data;
    final List<LinkData> links = new CopyOnWriteArrayList<LinkData>();
    /** Issue ids, highest rank first. */
    final List<Long> rank = new CopyOnWriteArrayList<Long>();
    private final Map<Long, IssueData> issues = new ConcurrentHashMap<Long, IssueData>();
    private final AtomicLong ids = new AtomicLong(10000);
    private final List<Object> services;

    public InMemoryJira(InputStream json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // The entities' getters are the API's, not the file's: only fields and setters are read.
        mapper.configure(DeserializationConfig.Feature.USE_GETTERS_AS_SETTERS, false);
        data = mapper.readValue(json, JiraData.class);
        data.customFields = new CopyOnWriteArrayList<FieldData>(data.customFields);
        data.issues = new CopyOnWriteArrayList<IssueData>(data.issues);
        for (List<? extends Constant> constants : Arrays.asList(data.issueTypes, data.statuses, data.priorities, data.resolutions)) {
            for (Constant c : constants) {
                c.sequence = c.sequence != null ? c.sequence : constants.indexOf(c) + 1;
            }
        }
        for (Named level : data.securityLevels) {
            seen(level.id);
        }
        for (LinkType type : data.linkTypes) {
            seen(type.id);
        }
        for (ProjectData project : data.projects) {
            project.jira = this;
            seen(project.id);
            for (Named version : project.versions) {
                addVersion(project, seen(version.id), version.name);
            }
            for (Named component : project.components) {
                seen(component.id);
            }
        }
        for (FieldData field : data.customFields) {
            field.jira = this;
            field.options = new CopyOnWriteArrayList<JiraData.OptionData>(field.options);
            seen(field.getIdAsLong());
            for (JiraData.OptionData option : field.options) {
                seen(option.id);
                option.sequence = option.sequence != null ? option.sequence : field.options.indexOf(option) + 1;
            }
        }
        for (JiraData.FilterData filter : data.filters) {
            seen(filter.id);
        }
        for (IssueData issue : data.issues) {
            issue.jira = this;
            issues.put(seen(issue.id), issue);
            for (JiraData.CommentData comment : issue.comments) {
                comment.jira = this;
            }
            for (HistoryData group : issue.history) {
                group.jira = this;
                for (ItemData item : group.items) {
                    item.created = JiraData.ts(group.created);
                }
            }
            for (JiraData.AttachmentData attachment : issue.attachments) {
                seen(attachment.id);
            }
        }
        for (IssueData issue : data.issues) {
            if (issue.parent != null) {
                link(issue(issue.parent).id, issue.id, linkTypeByStyle(SUBTASK_LINK).id);
            }
            for (FieldData field : fields("gh-epic-link")) {
                if (issue.customFields.containsKey(field.id)) {
                    link(issue((String) issue.customFields.remove(field.id)).id, issue.id, linkTypeByStyle(EPIC_LINK).id);
                }
            }
            for (LinkData link : issue.links) {
                link(issue.id, issue(link.to).id, linkType(link.type).id);
            }
        }
        for (String key : data.rank) {
            rank.add(issue(key).id);
        }
        for (IssueData issue : data.issues) {
            if (!rank.contains(issue.id)) {
                rank.add(issue.id);
            }
        }
        services = Arrays.<Object>asList(new JiraUsers(this), new JiraConfig(this), new JiraFields(this), new JiraIssues(this), new JiraSearch(this));
    }

    /** One object per group of Jira-side services; each implements the API interfaces of its group. */
    public List<Object> services() {
        return services;
    }

    public ApplicationUser authenticate(String name, String password) {
        User user = user(name);
        return user != null && user.hasPassword(password) ? user : null;
    }

    private Long seen(Long id) {
        if (id != null && id >= ids.get()) {
            ids.set(id + 1);
        }
        return id;
    }

    /** A fresh id, above every id of the data file. */
    /** Adds a version last in the project: its sequence follows the others. */
    VersionImpl addVersion(ProjectData project, Long id, String name) {
        VersionImpl version = new VersionImpl(id, name, (long) project.versionObjects.size() + 1);
        project.versionObjects.add(version);
        return version;
    }

    long nextId() {
        return ids.getAndIncrement();
    }

    User user(String name) {
        for (User user : data.users) {
            if (user.name.equalsIgnoreCase(String.valueOf(name))) {
                return user;
            }
        }
        return null;
    }

    ProjectData project(String key) {
        for (ProjectData project : data.projects) {
            if (project.key.equals(key)) {
                return project;
            }
        }
        return null;
    }

    ProjectData project(Long id) {
        for (ProjectData project : data.projects) {
            if (project.id.equals(id)) {
                return project;
            }
        }
        return null;
    }

    VersionImpl version(ProjectData project, String name) {
        for (VersionImpl version : project.versionObjects) {
            if (version.getName().equals(name)) {
                return version;
            }
        }
        return null;
    }

    JiraData.Type issueType(String name) {
        return constant(data.issueTypes, name);
    }

    <T extends Constant> T constant(Collection<T> constants, String nameOrId) {
        for (T c : constants) {
            if (c.name.equals(nameOrId) || c.id.equals(nameOrId)) {
                return c;
            }
        }
        return null;
    }

    <T extends Named> T named(Collection<T> list, String name) {
        for (T each : list) {
            if (each.name.equals(name)) {
                return each;
            }
        }
        return null;
    }

    /** The custom fields of one kind, e.g. gh-epic-link, in file order. */
    List<FieldData> fields(String kind) {
        List<FieldData> fields = new ArrayList<FieldData>();
        for (FieldData field : data.customFields) {
            if (field.kind().equals(kind)) {
                fields.add(field);
            }
        }
        return fields;
    }

    FieldData field(String id) {
        for (FieldData field : data.customFields) {
            if (field.id.equals(id)) {
                return field;
            }
        }
        return null;
    }

    IssueData issue(Long id) {
        return id == null ? null : issues.get(id);
    }

    IssueData issue(String key) {
        for (IssueData issue : data.issues) {
            if (issue.key.equals(key)) {
                return issue;
            }
        }
        return null;
    }

    /** Stores a new issue, ranked last. */
    void add(IssueData issue) {
        issues.put(issue.id, issue);
        data.issues.add(issue);
        rank.add(issue.id);
    }

    /** Removes an issue with its links and its rank. */
    void remove(IssueData issue) {
        issues.remove(issue.id);
        data.issues.remove(issue);
        rank.remove(issue.id);
        links.removeAll(linksFrom(issue.id, null));
        links.removeAll(linksTo(issue.id, null));
    }

    SprintData sprint(long id) {
        for (SprintData sprint : data.sprints) {
            if (sprint.id == id) {
                return sprint;
            }
        }
        return null;
    }

    LinkType linkType(Long id) {
        for (LinkType type : data.linkTypes) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    LinkType linkType(String name) {
        for (LinkType type : data.linkTypes) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    LinkType linkTypeByStyle(String style) {
        for (LinkType type : data.linkTypes) {
            if (style.equals(type.style)) {
                return type;
            }
        }
        return null;
    }

    LinkData link(Long sourceId, Long destinationId, Long typeId) {
        LinkData link = new LinkData();
        link.jira = this;
        link.id = nextId();
        link.sourceId = sourceId;
        link.destinationId = destinationId;
        link.typeId = typeId;
        link.sequence = (long) linksFrom(sourceId, typeId).size();
        links.add(link);
        return link;
    }

    List<LinkData> linksFrom(Long sourceId, Long typeId) {
        List<LinkData> list = new ArrayList<LinkData>();
        for (LinkData link : links) {
            if (link.sourceId.equals(sourceId) && (typeId == null || link.typeId.equals(typeId))) {
                list.add(link);
            }
        }
        return list;
    }

    List<LinkData> linksTo(Long destinationId, Long typeId) {
        List<LinkData> list = new ArrayList<LinkData>();
        for (LinkData link : links) {
            if (link.destinationId.equals(destinationId) && (typeId == null || link.typeId.equals(typeId))) {
                list.add(link);
            }
        }
        return list;
    }

    /** The source of the issue's inward link of the given style: a sub-task's parent, a story's epic. */
    IssueData linkedFrom(Long destinationId, String style) {
        LinkType type = linkTypeByStyle(style);
        List<LinkData> in = type == null ? new ArrayList<LinkData>() : linksTo(destinationId, type.id);
        return in.isEmpty() ? null : issue(in.get(0).sourceId);
    }

    /** The destinations of the issue's outward links of the given style: a parent's sub-tasks. */
    List<IssueData> linkedTo(Long sourceId, String style) {
        List<IssueData> list = new ArrayList<IssueData>();
        LinkType type = linkTypeByStyle(style);
        if (type != null) {
            for (LinkData link : linksFrom(sourceId, type.id)) {
                list.add(issue(link.destinationId));
            }
        }
        return list;
    }

    /** Replaces the issue's inward link of the given style by one from sourceId (none when null). */
    synchronized void relink(Long destinationId, String style, Long sourceId) {
        Long typeId = linkTypeByStyle(style).id;
        links.removeAll(linksTo(destinationId, typeId));
        if (sourceId != null) {
            link(sourceId, destinationId, typeId);
        }
    }

    /** The rank field's value: a string that sorts as the rank order. */
    String rankOf(Long issueId) {
        int position = rank.indexOf(issueId);
        // Unlike Jira's LexoRank values, which stay fixed until an issue is re-ranked, this string
        // is rebuilt from the issue's current position as six base-36 digits, so it shifts when an
        // issue ranked ahead is removed; position 37 gives "0|000011:".
        return position < 0 ? null : "0|" + StringUtils.leftPad(Integer.toString(position, 36), 6, '0') + ":";
    }

    /** A history item, its values shown as text. */
    ItemData item(String field, Object from, Object to) {
        ItemData item = new ItemData();
        item.field = field;
        item.fromString = text(from);
        item.toString = text(to);
        item.created = JiraData.ts(new Date());
        return item;
    }

    /** Writes a change group into the issue's history. */
    void record(IssueData issue, ApplicationUser author, List<ChangeItemBean> items) {
        if (!items.isEmpty()) {
            HistoryData group = new HistoryData();
            group.jira = this;
            group.author = author == null ? null : author.getName();
            group.created = new Date();
            for (ChangeItemBean item : items) {
                group.items.add((ItemData) item);
            }
            issue.history.add(group);
        }
    }

    /** A value as plain text: names, keys and values, lists comma separated. */
    static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            List<String> parts = new ArrayList<String>();
            for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext();) {
                parts.add(text(it.next()));
            }
            return StringUtils.join(parts, ", ");
        }
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getDisplayName();
        }
        if (value instanceof Issue) {
            return ((Issue) value).getKey();
        }
        if (value instanceof Version) {
            return ((Version) value).getName();
        }
        return value.toString();
    }

    static String html(Object value) {
        String text = text(value);
        return text == null ? "" : StringEscapeUtils.escapeHtml(text);
    }

    Locale locale(User user) {
        String tag = user != null && user.locale != null ? user.locale : data.properties.get("jira.i18n.default.locale");
        if (tag == null) {
            return Locale.ENGLISH;
        }
        String[] parts = tag.split("_");
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
