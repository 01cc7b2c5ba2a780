// Part of the stand-in host: the in-memory Jira's issues, links, labels, comments, history, attachments, search, filters and rank.
package standin.host;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.io.InputStreamConsumer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import standin.host.JiraData.AttachmentData;
import standin.host.JiraData.LinkData;
import standin.host.JiraData.LinkType;

/**
 * Keeps issues, links, labels, comments, history, attachments and rank in the shared InMemoryJira
 * data and serves Jira's issue services from it. Service calls follow Jira's order: validation
 * builds or copies an issue and applies the input, and create, update or delete then check that
 * result before storing, recording or removing. No mail or events are sent. Permission comes down
 * to whether a user is given.
 */
public final class JiraIssues implements IssueService, IssueFactory, IssueLinkManager, IssueLinkTypeManager, LabelManager, CommentManager,
        ChangeHistoryManager, AttachmentManager, RankService {
    private final InMemoryJira jira;
    /** Per project key: the highest issue number given. */
    private final Map<String, Long> counters = new HashMap<String, Long>();
    /** The sendMail flag of the last update and of the last delete; the stand-in sends no mail. */
    public volatile Boolean lastUpdateSendMail, lastDeleteSendMail;

    JiraIssues(InMemoryJira jira) {
        this.jira = jira;
    }

    /** The outcome of a service call: the issue, or the errors why not. */
    static final class Result implements IssueResult, CreateValidationResult, UpdateValidationResult, DeleteValidationResult, ErrorCollection {
        final MutableIssue issue;
        final List<String> messages = new ArrayList<String>();
        final Map<String, String> errors = new LinkedHashMap<String, String>();

        Result(MutableIssue issue) {
            this.issue = issue;
        }

        public boolean isValid() {
            return !hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return this;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public boolean hasAnyErrors() {
            return !messages.isEmpty() || !errors.isEmpty();
        }

        public Collection<String> getErrorMessages() {
            return messages;
        }

        public Map<String, String> getErrors() {
            return errors;
        }
    }

    /** The issue as the service hands it out: a fresh copy. */
    private Result found(IssueData issue) {
        Result result = new Result(issue == null ? null : issue.copy());
        if (issue == null) {
            result.messages.add("The issue no longer exists.");
        }
        return result;
    }

    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        return found(jira.issue(issueId));
    }

    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        return found(jira.issue(issueKey));
    }

    /** Signed-in users hold every permission (see JiraUsers.getProjects). */
    private Result validate(ApplicationUser user, IssueData issue, IssueInputParameters params, boolean create, String action) {
        Result result = new Result(issue);
        if (user == null) {
            result.messages.add("You do not have permission to " + action + " issues in this project.");
        }
        ((IssueParams) params).apply(jira, issue, user, result.errors, create);
        return result;
    }

    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters) {
        Result result = validate(user, (IssueData) getIssue(), issueInputParameters, true, "create");
        if (result.issue.isSubTask()) {
            result.errors.put("issuetype", "Issue type is a sub-task but parent issue key or id not specified.");
        }
        return result;
    }

    /** The parent need not exist yet: create looks it up. */
    public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters) {
        Result result = validate(user, (IssueData) getIssue(), issueInputParameters, true, "create");
        IssueData issue = (IssueData) result.issue, parent = jira.issue(parentId);
        issue.newParent = parentId;
        if (parentId == null || parent != null && parent.isSubTask()) {
            result.messages.add(parentId == null ? "A sub-task needs a parent issue." : "A sub-task cannot be the parent of a sub-task.");
        }
        if (issue.getIssueType() != null && !issue.isSubTask()) {
            result.errors.put("issuetype", "The issue type selected is not a sub-task issue type.");
        }
        return result;
    }

    private static void check(IssueValidationResult validation) {
        if (!validation.isValid()) {
            throw new IllegalStateException("The validation result is not valid.");
        }
    }

    /** Numbers the issue in its project (numbers of deleted issues are not used again), stores it and links a sub-task to its parent. */
    public synchronized IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        check(createValidationResult);
        IssueData issue = (IssueData) createValidationResult.getIssue();
        Result result = new Result(issue);
        if (issue.newParent != null && jira.issue(issue.newParent) == null) {
            result.messages.add("The parent issue does not exist.");
            return result;
        }
        long number = counters.containsKey(issue.project) ? counters.get(issue.project) : 0;
        for (IssueData other : jira.data.issues) {
            number = issue.project.equals(other.project) ? Math.max(number, other.getNumber()) : number;
        }
        counters.put(issue.project, ++number);
        issue.id = jira.nextId();
        issue.key = issue.project + "-" + number;
        issue.created = issue.updated = new Date();
        issue.creator = user.getName();
        // A new issue takes the first stored status, where Jira takes the initial status of the
        // workflow for its project and type.
        issue.status = jira.data.statuses.get(0).name;
        issue.modified.clear();
        issue.changes.clear();
        jira.add(issue);
        issue.store();
        jira.relink(issue.id, InMemoryJira.SUBTASK_LINK, issue.newParent);
        return result;
    }

    /** Works on a copy of the issue: its modified fields tell the changes; update stores them. */
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters) {
        IssueData issue = jira.issue(issueId);
        return issue == null ? found(null) : validate(user, issue.copy(), issueInputParameters, false, "edit");
    }

    /** Stores the changed issue and writes its changes into the history. */
    public synchronized IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
        check(updateValidationResult);
        IssueData changed = (IssueData) updateValidationResult.getIssue(), stored = jira.issue(changed.id);
        if (stored == null) {
            return found(null);
        }
        if (!changed.changes.isEmpty()) {
            changed.updated = new Date();
        }
        changed.store();
        jira.record(stored, user, changed.changes);
        changed.changes.clear();
        return new Result(stored);
    }

    /** No mail or events in the stand-in. */
    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption,
            boolean sendMail) {
        lastUpdateSendMail = sendMail;
        return update(user, updateValidationResult);
    }

    public DeleteValidationResult validateDelete(ApplicationUser user, Long issueId) {
        Result result = found(jira.issue(issueId));
        if (user == null) {
            result.messages.add("You do not have permission to delete issues in this project.");
        }
        return result;
    }

    /** Removes the issue, its links and, as Jira does, its sub-tasks. */
    public synchronized ErrorCollection delete(ApplicationUser user, DeleteValidationResult deleteValidationResult) {
        check(deleteValidationResult);
        IssueData issue = jira.issue(deleteValidationResult.getIssue().getId());
        Result result = found(issue);
        if (issue != null) {
            remove(issue);
        }
        return result;
    }

    private void remove(IssueData issue) {
        for (IssueData subTask : jira.linkedTo(issue.id, InMemoryJira.SUBTASK_LINK)) {
            remove(subTask);
        }
        jira.remove(issue);
    }

    public ErrorCollection delete(ApplicationUser user, DeleteValidationResult deleteValidationResult, EventDispatchOption eventDispatchOption,
            boolean sendMail) {
        lastDeleteSendMail = sendMail;
        return delete(user, deleteValidationResult);
    }

    public IssueInputParameters newIssueInputParameters() {
        return new IssueParams(null);
    }

    public IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters) {
        return new IssueParams(actionParameters);
    }

    /** A blank issue, not stored. */
    public MutableIssue getIssue() {
        IssueData issue = new IssueData();
        issue.jira = jira;
        return issue;
    }

    public void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser)
            throws CreateException {
        if (jira.issue(sourceIssueId) == null || jira.issue(destinationIssueId) == null || jira.linkType(issueLinkTypeId) == null) {
            throw new CreateException("No such issue or link type: " + sourceIssueId + ", " + destinationIssueId + ", " + issueLinkTypeId);
        }
        for (LinkData link : jira.linksFrom(sourceIssueId, issueLinkTypeId)) {
            if (link.destinationId.equals(destinationIssueId)) {
                return;
            }
        }
        LinkData link = jira.link(sourceIssueId, destinationIssueId, issueLinkTypeId);
        if (sequence != null) {
            link.sequence = sequence;
        }
    }

    public void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser) throws RemoveException {
        if (!jira.links.remove(issueLink)) {
            throw new RemoveException("No such issue link");
        }
    }

    public List<IssueLink> getOutwardLinks(Long sourceIssueId) {
        return new ArrayList<IssueLink>(jira.linksFrom(sourceIssueId, null));
    }

    public List<IssueLink> getInwardLinks(Long destinationIssueId) {
        return new ArrayList<IssueLink>(jira.linksTo(destinationIssueId, null));
    }

    public IssueLinkType getIssueLinkType(Long id) {
        return jira.linkType(id);
    }

    public Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks) {
        List<IssueLinkType> types = new ArrayList<IssueLinkType>();
        for (LinkType type : jira.data.linkTypes) {
            if (!excludeSystemLinks || !type.isSystem()) {
                types.add(type);
            }
        }
        return types;
    }

    public Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
        LinkType type = jira.linkType(name);
        return type == null ? Collections.<IssueLinkType>emptyList() : Collections.<IssueLinkType>singletonList(type);
    }

    /** Replaces the issue's labels and records the change in its history. */
    public Set<Label> setLabels(ApplicationUser remoteUser, Long issueId, Set<String> labels, boolean sendNotification,
            boolean causeChangeNotification) {
        // Neither notification flag is used here, where Jira uses them to send mail and fire an
        // issue update event.
        IssueData issue = jira.issue(issueId);
        Set<Label> old = issue.getLabels();
        issue.labels = new ArrayList<String>(new LinkedHashSet<String>(labels));
        if (!old.equals(issue.getLabels())) {
            jira.record(issue, remoteUser, Collections.<ChangeItemBean>singletonList(jira.item("labels", old, issue.getLabels())));
        }
        return issue.getLabels();
    }

    public List<Comment> getComments(Issue issue) {
        return new ArrayList<Comment>(jira.issue(issue.getId()).comments);
    }

    public List<ChangeHistory> getChangeHistories(Issue issue) {
        return new ArrayList<ChangeHistory>(jira.issue(issue.getId()).history);
    }

    public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        String content = ((AttachmentData) attachment).content;
        // Streams the attachment's stored text as UTF-8 bytes, or an empty stream when there is
        // none, where Jira reads the attachment file from its store.
        return consumer.withInputStream(new ByteArrayInputStream((content == null ? "" : content).getBytes(StandardCharsets.UTF_8)));
    }

    private List<CustomField> rankFields() {
        return new ArrayList<CustomField>(jira.fields("gh-lexo-rank"));
    }

    public ServiceOutcome<CustomField> getDefaultRankField() {
        final List<CustomField> fields = rankFields();
        return new ServiceOutcome<CustomField>() {
            public CustomField getReturnedValue() {
                return fields.isEmpty() ? null : fields.get(0);
            }
        };
    }

    public Collection<CustomField> getRankFields() {
        return rankFields();
    }

    /** One rank order, whatever the rank field. */
    public int compareIssuePosition(long rankFieldId, Issue issue1, Issue issue2) {
        return Integer.compare(jira.rank.indexOf(issue1.getId()), jira.rank.indexOf(issue2.getId()));
    }

    private synchronized void move(Issue issue, Issue other, int offset) {
        jira.rank.remove(issue.getId());
        int position = other == null ? -1 : jira.rank.indexOf(other.getId());
        int at = position >= 0 ? position + offset : other == null && offset == 0 ? 0 : jira.rank.size();
        jira.rank.add(at, issue.getId());
    }

    public void rankAfter(ApplicationUser user, long rankFieldId, Issue issue, Issue issueAfter) {
        move(issue, issueAfter, 1);
    }

    public void rankBefore(ApplicationUser user, long rankFieldId, Issue issue, Issue issueBefore) {
        move(issue, issueBefore, 0);
    }

    public void rankFirst(ApplicationUser user, long rankFieldId, Issue issue) {
        move(issue, null, 0);
    }

    public void rankLast(ApplicationUser user, long rankFieldId, Issue issue) {
        move(issue, null, 1);
    }
}
