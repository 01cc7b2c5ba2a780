// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.sharing;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public interface SharedEntity {
    final class SharePermissions implements Iterable<SharePermission> {
        public static final SharePermissions PRIVATE = new SharePermissions(Collections.<SharePermission>emptySet());

        private final Set<SharePermission> permissions;

        public SharePermissions(Set<SharePermission> permissions) {
            this.permissions = Collections.unmodifiableSet(new LinkedHashSet<SharePermission>(permissions));
        }

        public Iterator<SharePermission> iterator() {
            return permissions.iterator();
        }

    }
}
