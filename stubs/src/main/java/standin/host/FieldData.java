// Part of the stand-in host: a custom field of the in-memory Jira (its single configuration too) and its values.
package standin.host;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.codehaus.jackson.map.util.StdDateFormat;
import standin.host.JiraData.OptionData;

/**
 * One object serves as the custom field, its configuration scheme and that scheme's config, so
 * getConfigurationSchemes holds just this object and getOneAndOnlyConfig returns it, whereas Jira
 * keeps these as separate objects and lets a field have several schemes. Values live in each
 * issue's customFields map as raw ids, names, numbers or epoch millis. value() turns them into the
 * objects Jira hands out, and set() with raw() turns them back. The epic link and the rank are not
 * stored there but come from the in-memory Jira's links and rank list.
 */
public class FieldData implements CustomField, FieldConfigScheme, FieldConfig {
    public String id, name, description, type, searcher;
    /** Names of the issue types the field is for; all (the global context) when empty. */
    public List<String> issueTypes = new ArrayList<String>();
    public List<OptionData> options = new ArrayList<OptionData>();
    InMemoryJira jira;

    /** A custom field type, a searcher and the searcher's module descriptor: all known by their key. */
    static final class Key implements CustomFieldType, CustomFieldSearcher, CustomFieldSearcherModuleDescriptor {
        final String key;

        Key(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public CustomFieldSearcherModuleDescriptor getDescriptor() {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && key.equals(((Key) o).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** The part of the type key after the colon, e.g. select, float, gh-sprint. */
    String kind() {
        return type.substring(type.lastIndexOf(':') + 1);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameKey() {
        return name;
    }

    public String getFieldName() {
        return name;
    }

    public String getColumnHeadingKey() {
        return name;
    }

    public Long getIdAsLong() {
        return Long.valueOf(id.substring(id.lastIndexOf('_') + 1));
    }

    public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue) {
        // The value is shown as HTML-escaped plain text, while Jira renders a field's column view
        // through its type's templates.
        return InMemoryJira.html(issue.getCustomFieldValue(this));
    }

    public boolean isShown(Issue issue) {
        IssueType type = issue.getIssueTypeObject();
        return issueTypes.isEmpty() || type == null || issueTypes.contains(type.getName());
    }

    public CustomFieldType getCustomFieldType() {
        // Each call hands out a fresh key-only type, equal to the others by key; in Jira the field
        // type itself carries the value logic that here lives in value() and set().
        return new Key(type);
    }

    public CustomFieldSearcher getCustomFieldSearcher() {
        return searcher == null ? null : new Key(searcher);
    }

    public List<FieldConfigScheme> getConfigurationSchemes() {
        return Collections.<FieldConfigScheme>singletonList(this);
    }

    public Map<FieldConfig, Collection<String>> getConfigsByConfig() {
        List<String> ids = new ArrayList<String>();
        for (IssueType type : getAssociatedIssueTypes()) {
            ids.add(type == null ? null : type.getId());
        }
        return Collections.<FieldConfig, Collection<String>>singletonMap(this, ids);
    }

    public FieldConfig getOneAndOnlyConfig() {
        return this;
    }

    /** As Jira: a null entry stands for all issue types. */
    public List<IssueType> getAssociatedIssueTypes() {
        List<IssueType> types = new ArrayList<IssueType>();
        if (issueTypes.isEmpty()) {
            types.add(null);
        }
        for (String typeName : issueTypes) {
            types.add(jira.issueType(typeName));
        }
        return types;
    }

    public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue, IssueChangeHolder changeHolder) {
        IssueData data = jira.issue(issue.getId());
        Object old = value(data);
        set(data, modifiedValue.getNewValue());
        changeHolder.addChangeItem(jira.item(name, old, value(data)));
    }

    /** The value as Jira hands it out: options, sprints, users, timestamps, the epic issue, the rank... */
    Object value(IssueData issue) {
        String kind = kind();
        if (kind.equals("gh-epic-link")) {
            return jira.linkedFrom(issue.id, InMemoryJira.EPIC_LINK);
        }
        if (kind.equals("gh-lexo-rank")) {
            return jira.rankOf(issue.id);
        }
        if (kind.equals("gh-sprint")) {
            // A sub-task shows its parent's sprints.
            IssueData parent = issue.getParentObject();
            if (parent != null) {
                return value(parent);
            }
        }
        Object raw = issue.customFields.get(id);
        if (raw == null) {
            return null;
        }
        if (kind.equals("select") || kind.equals("radiobuttons") || kind.equals("gh-epic-status")) {
            return option(raw);
        }
        if (kind.equals("multiselect") || kind.equals("multicheckboxes")) {
            List<Option> list = new ArrayList<Option>();
            for (Object each : (Collection<?>) raw) {
                list.add(option(each));
            }
            return list;
        }
        if (kind.equals("gh-sprint")) {
            List<Sprint> list = new ArrayList<Sprint>();
            for (Object each : (Collection<?>) raw) {
                list.add(jira.sprint(((Number) each).longValue()));
            }
            return list;
        }
        if (kind.equals("labels")) {
            Set<Label> labels = new LinkedHashSet<Label>();
            for (Object each : (Collection<?>) raw) {
                labels.add(new JiraData.LabelData((String) each));
            }
            return labels;
        }
        if (kind.equals("float")) {
            return ((Number) raw).doubleValue();
        }
        if (kind.equals("datepicker") || kind.equals("datetime")) {
            try {
                return new Timestamp(raw instanceof Number ? ((Number) raw).longValue() : new StdDateFormat().parse((String) raw).getTime());
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        if (kind.equals("userpicker")) {
            return jira.user((String) raw);
        }
        if (kind.equals("multiuserpicker")) {
            List<ApplicationUser> list = new ArrayList<ApplicationUser>();
            for (Object each : (Collection<?>) raw) {
                list.add(jira.user((String) each));
            }
            return list;
        }
        return raw;
    }

    /** Stores a value of the kind value() hands out. */
    void set(IssueData issue, Object value) {
        if (kind().equals("gh-epic-link")) {
            jira.relink(issue.id, InMemoryJira.EPIC_LINK, value == null ? null : ((Issue) value).getId());
        } else if (!kind().equals("gh-lexo-rank")) {
            Object raw = raw(value);
            if (raw == null) {
                issue.customFields.remove(id);
            } else {
                issue.customFields.put(id, raw);
            }
        }
    }

    private Object raw(Object value) {
        if (value instanceof Option) {
            return ((Option) value).getOptionId();
        }
        if (value instanceof Sprint) {
            return ((Sprint) value).getId();
        }
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getName();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Label) {
            return value.toString();
        }
        if (value instanceof Number && kind().equals("float")) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<Object>();
            for (Object each : (Collection<?>) value) {
                if (each != null) {
                    list.add(raw(each));
                }
            }
            return list.isEmpty() ? null : list;
        }
        return value;
    }

    private OptionData option(Object id) {
        for (OptionData option : options) {
            if (option.id.equals(((Number) id).longValue())) {
                return option;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
