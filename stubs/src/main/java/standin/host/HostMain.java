// Part of the stand-in host: starts the part on the class path (its atlassian-plugin.xml). Flags: --port N (2990), --data FILE (the sample data).
package standin.host;

import java.io.FileInputStream;
import java.io.InputStream;

public final class HostMain {
    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        int port = 2990;
        String data = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--data".equals(args[i])) {
                data = args[i + 1];
            } else {
                throw new IllegalArgumentException("Unknown flag " + args[i]);
            }
        }
        InputStream in = data == null ? HostMain.class.getClassLoader().getResourceAsStream("standin/sample-data.json") : new FileInputStream(data);
        if (in == null) {
            throw new IllegalStateException("No standin/sample-data.json on the class path");
        }
        PluginHost host;
        try {
            host = PluginHost.start(port, in);
        } finally {
            in.close();
        }
        host.join();
    }
}
