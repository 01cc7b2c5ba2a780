// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.util.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamConsumer<T> {
    T withInputStream(InputStream is) throws IOException;
}
