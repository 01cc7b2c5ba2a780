// Part of the stand-in host: the in-memory Jira's users, groups, locales, permissions and avatars.
package standin.host;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Consumer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import standin.host.JiraData.User;

final class JiraUsers implements com.atlassian.sal.api.user.UserManager, com.atlassian.jira.user.util.UserManager, GroupManager,
        LocaleManager, PermissionManager, AvatarService, AvatarManager {
    private final InMemoryJira jira;

    JiraUsers(InMemoryJira jira) {
        this.jira = jira;
    }

    public String getRemoteUsername() {
        ApplicationUser user = CurrentUser.get();
        return user == null ? null : user.getName();
    }

    /** The request runs on the thread the sign-in filter set the user on. */
    public String getRemoteUsername(HttpServletRequest request) {
        return getRemoteUsername();
    }

    public boolean isSystemAdmin(String username) {
        User user = jira.user(username);
        return user != null && user.sysadmin;
    }

    public ApplicationUser getUserByName(String userName) {
        return jira.user(userName);
    }

    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        User known = jira.user(user.getName());
        return known == null ? new ArrayList<String>() : new ArrayList<String>(known.groups);
    }

    public Locale getLocaleFor(ApplicationUser user) {
        return jira.locale(user == null ? null : jira.user(user.getName()));
    }

    /** No permission schemes: a signed-in user holds every project permission, an anonymous one none. */
    public Collection<Project> getProjects(ProjectPermissionKey permissionKey, ApplicationUser user) {
        return user == null ? Collections.<Project>emptyList() : new ArrayList<Project>(jira.data.projects);
    }

    /** A user's avatar: a square of a colour drawn from the user key. */
    private static final class UserAvatar implements Avatar {
        final String owner;

        UserAvatar(String owner) {
            this.owner = owner;
        }

        public String getContentType() {
            return "image/png";
        }
    }

    public Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        return new UserAvatar(avatarUser == null ? "" : avatarUser.getKey());
    }

    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        try {
            String owner = avatarUser == null ? "" : "&ownerId=" + URLEncoder.encode(avatarUser.getKey(), "UTF-8");
            return URI.create(jira.data.properties.get("jira.baseurl") + "/secure/useravatar?size=" + size.name().toLowerCase(Locale.ENGLISH) + owner);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void readAvatarData(Avatar avatar, ImageSize size, Consumer<InputStream> dataAccessor) throws IOException {
        // The requested size is never read: this stub always hands out a 16 by 16 PNG of one
        // colour. Jira reads the avatar's stored image in the size asked for. The hue comes from
        // the low eight bits of the owner key's hash, so each key keeps one colour.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((((UserAvatar) avatar).owner.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        dataAccessor.consume(new ByteArrayInputStream(png.toByteArray()));
    }
}
