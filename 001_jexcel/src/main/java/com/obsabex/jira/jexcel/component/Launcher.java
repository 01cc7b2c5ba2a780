/*
 * Registered as a lifecycle participant, it runs the cell HTML generator's one-time initialization
 * in onStart; an IOException from that init is only printed to standard error, so plugin startup
 * still completes.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.io.IOException;

public class Launcher implements LifecycleAware {

    public static final String PLUGIN_KEY = "com.obsabex.jexcel";

    private final CellHtmlGenerator cellHtmlGenerator;

    public Launcher(BuildUtilsInfo buildInfo, CellHtmlGenerator cellHtmlGenerator) {
        this.cellHtmlGenerator = cellHtmlGenerator;
    }

    @Override
    public void onStart() {
        try {
            cellHtmlGenerator.init();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
