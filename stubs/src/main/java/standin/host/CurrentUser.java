// Part of the stand-in host: the signed-in user of the running request.
package standin.host;

import com.atlassian.jira.user.ApplicationUser;

public final class CurrentUser {
    private static final ThreadLocal<ApplicationUser> USER = new ThreadLocal<ApplicationUser>();

    private CurrentUser() {
    }

    public static void set(ApplicationUser user) {
        USER.set(user);
    }

    public static ApplicationUser get() {
        return USER.get();
    }

    public static void clear() {
        USER.remove();
    }
}
