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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import standin.host.JiraData.AttachmentData;
import standin.host.JiraData.LinkData;
import standin.host.JiraData.LinkType;

final class JiraIssues implements IssueService, IssueFactory, IssueLinkManager, IssueLinkTypeManager, LabelManager, CommentManager,
        ChangeHistoryManager, AttachmentManager, RankService {
    private final InMemoryJira jira;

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

    private static UnsupportedOperationException later() {
        return new UnsupportedOperationException("not in the stand-in yet");
    }

    private Result found(IssueData issue) {
        Result result = new Result(issue);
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

    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters) {
        throw later();
    }

    public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters) {
        throw later();
    }

    public IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        throw later();
    }

    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters) {
        throw later();
    }

    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
        throw later();
    }

    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption,
            boolean sendMail) {
        throw later();
    }

    public DeleteValidationResult validateDelete(ApplicationUser user, Long issueId) {
        throw later();
    }

    public ErrorCollection delete(ApplicationUser user, DeleteValidationResult deleteValidationResult) {
        throw later();
    }

    public ErrorCollection delete(ApplicationUser user, DeleteValidationResult deleteValidationResult, EventDispatchOption eventDispatchOption,
            boolean sendMail) {
        throw later();
    }

    public IssueInputParameters newIssueInputParameters() {
        throw later();
    }

    public IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters) {
        throw later();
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
        return consumer.withInputStream(new ByteArrayInputStream((content == null ? "" : content).getBytes(StandardCharsets.UTF_8)));
    }

    private List<CustomField> rankFields() {
        List<CustomField> fields = new ArrayList<CustomField>();
        for (FieldData field : jira.data.customFields) {
            if (field.kind().equals("gh-lexo-rank")) {
                fields.add(field);
            }
        }
        return fields;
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
