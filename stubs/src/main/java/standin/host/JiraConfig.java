// Part of the stand-in host: the in-memory Jira's settings, licences, constants, projects, versions and components.
package standin.host;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.JiraDurationUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import standin.host.JiraData.Component;
import standin.host.JiraData.ProjectData;

final class JiraConfig implements ApplicationProperties, BuildUtilsInfo, JiraLicenseManager, JiraDurationUtils, ConstantsManager,
        StatusManager, PriorityManager, IssueSecurityLevelManager, ProjectManager, VersionManager, VersionService,
        ProjectComponentManager, IssueTypeSchemeManager {
    private final InMemoryJira jira;

    JiraConfig(InMemoryJira jira) {
        this.jira = jira;
    }

    public String getString(String key) {
        return jira.data.properties.get(key);
    }

    public boolean getOption(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public Map<String, Object> asMap() {
        return new HashMap<String, Object>(jira.data.properties);
    }

    /** One Jira licence: the user limit of each licensed application. */
    private static final class Licence implements LicenseDetails, LicensedApplications {
        final Map<String, Integer> limits;

        Licence(Map<String, Integer> limits) {
            this.limits = limits;
        }

        public LicensedApplications getLicensedApplications() {
            return this;
        }

        public Set<ApplicationKey> getKeys() {
            Set<ApplicationKey> keys = new LinkedHashSet<ApplicationKey>();
            for (String key : limits.keySet()) {
                keys.add(ApplicationKey.valueOf(key));
            }
            return keys;
        }

        public int getUserLimit(ApplicationKey key) {
            Integer limit = limits.get(key.toString());
            return limit == null ? 0 : limit;
        }
    }

    public Iterable<LicenseDetails> getLicenses() {
        List<LicenseDetails> licences = new ArrayList<LicenseDetails>();
        for (Map<String, Integer> limits : jira.data.licenses) {
            licences.add(new Licence(limits));
        }
        return licences;
    }

    /** In the format the jira.timetracking.format property names: pretty (3 hours, 30 minutes), hours (3.5h) or days (3h 30m). */
    public String getFormattedDuration(Long duration) {
        if (duration == null) {
            return null;
        }
        String format = String.valueOf(getString("jira.timetracking.format"));
        if (format.equals("hours")) {
            return new java.text.DecimalFormat("0.##").format(duration / 3600.0) + "h";
        }
        long hour = 3600, day = (long) (hour * Double.parseDouble(getString("jira.timetracking.hours.per.day")));
        long week = (long) (day * Double.parseDouble(getString("jira.timetracking.days.per.week")));
        long[] units = {week, day, hour, 60};
        String[] names = {"week", "day", "hour", "minute"};
        StringBuilder text = new StringBuilder();
        long rest = duration;
        for (int i = 0; i < units.length; i++) {
            long count = rest / units[i];
            rest %= units[i];
            if (count > 0) {
                text.append(text.length() == 0 ? "" : format.equals("pretty") ? ", " : " ").append(count);
                text.append(format.equals("pretty") ? " " + names[i] + (count == 1 ? "" : "s") : names[i].substring(0, 1));
            }
        }
        return text.length() > 0 ? text.toString() : format.equals("pretty") ? "0 minutes" : "0m";
    }

    public Collection<IssueType> getAllIssueTypeObjects() {
        return new ArrayList<IssueType>(jira.data.issueTypes);
    }

    public Collection<Status> getStatuses() {
        return new ArrayList<Status>(jira.data.statuses);
    }

    public List<Priority> getPriorities() {
        return new ArrayList<Priority>(jira.data.priorities);
    }

    public Collection<IssueSecurityLevel> getIssueSecurityLevelsByName(String name) {
        List<IssueSecurityLevel> levels = new ArrayList<IssueSecurityLevel>();
        for (JiraData.Level level : jira.data.securityLevels) {
            if (level.name.equals(name)) {
                levels.add(level);
            }
        }
        return levels;
    }

    public Project getProjectObj(Long id) {
        return jira.project(id);
    }

    public Project getProjectObjByName(String projectName) {
        for (ProjectData project : jira.data.projects) {
            if (project.name.equalsIgnoreCase(String.valueOf(projectName))) {
                return project;
            }
        }
        return null;
    }

    public Collection<IssueType> getIssueTypesForProject(Project project) {
        return project.getIssueTypes();
    }

    public Version getVersion(Long projectId, String versionName) {
        ProjectData project = jira.project(projectId);
        return project == null ? null : jira.version(project, versionName);
    }

    /** Added last in the project; its sequence follows the others. */
    public synchronized Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion)
            throws CreateException {
        // The release date, description and scheduleAfterVersion arguments are ignored in this
        // stub, so the new version has no date or description and always goes last. Jira instead
        // stores the date and description and places the version right after the one that
        // scheduleAfterVersion names.
        ProjectData project = jira.project(projectId);
        if (project == null || name == null || name.trim().isEmpty() || jira.version(project, name) != null) {
            throw new CreateException("Cannot create version '" + name + "' in project " + projectId);
        }
        return jira.addVersion(project, jira.nextId(), name);
    }

    public VersionsResult getVersionsByProject(ApplicationUser user, Project project) {
        // The user argument is ignored, so this stub checks no browse permission and never returns
        // an error result. Jira's VersionService first validates that the user may see the
        // project.
        final List<Version> versions = new ArrayList<Version>(jira.project(project.getId()).versionObjects);
        return new VersionsResult() {
            public Collection<Version> getVersions() {
                return versions;
            }
        };
    }

    public ProjectComponent findByComponentName(Long projectId, String componentName) {
        ProjectData project = jira.project(projectId);
        return project == null ? null : jira.named(project.components, componentName);
    }

    public synchronized ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId) {
        // This stub ignores lead and assigneeType, so the new component carries neither of them,
        // unlike Jira, which stores both on the component it creates.
        Component component = new Component();
        component.id = jira.nextId();
        component.name = name;
        component.description = description;
        jira.project(projectId).components.add(component);
        return component;
    }
}
