// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;

public interface AvatarService {
    Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser);

    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);
}
