// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.avatar;

import com.atlassian.jira.util.Consumer;
import java.io.IOException;
import java.io.InputStream;

public interface AvatarManager {
    void readAvatarData(Avatar avatar, ImageSize size, Consumer<InputStream> dataAccessor) throws IOException;

    enum ImageSize {
        SMALL
    }
}
