// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import java.util.List;

public interface CommentManager {
    List<Comment> getComments(Issue issue);
}
