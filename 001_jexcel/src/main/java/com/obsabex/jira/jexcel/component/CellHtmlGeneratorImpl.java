/*
 * Template text lives in a static map shared by every instance and is filled by init from the
 * names in TEMPLATES. generateCellHtml reads that map, and on a miss it reruns init through
 * forceReadTemplate before failing with ValidationException. The $context placeholder is filled
 * from a static string that setContext sets for all later renders.
 * isHtmlGenerationSupportedByPlugin answers from the same map, so it returns false for every field
 * until init has loaded something.
 */
package com.obsabex.jira.jexcel.component;

import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.pojo.HtmlValueHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the html templates of the supported fields from the celltemplates folder
 * and generates the html of a cell by replacing the placeholders of the template
 * with the values of the given holder. For list type holders a fragment is
 * created for each value and the fragments are joined with the separator of the
 * holder. Templates containing an "_inner" placeholder get the html of their
 * inner template inserted.
 */
public class CellHtmlGeneratorImpl implements CellHtmlGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(CellHtmlGeneratorImpl.class);

    public static final String BASE_VALUE_PLACEHOLDER = "$value";
    public static final String DATETIMEZONE_PLACEHOLDER = "$datetimezone";
    public static final String DATE_PLACEHOLDER = "$date";
    public static final String TITLE_PLACEHOLDER = "$title";
    public static final String ICONURL_PLACEHOLDER = "$iconurl";
    public static final String ISSUEKEY_PLACEHOLDER = "$issuekey";
    public static final String ISSUENAME_PLACEHOLDER = "$issuename";
    public static final String PROJECT_PLACEHOLDER = "$project";
    public static final String PROJECT_KEY_PLACEHOLDER = "$projectkey";
    public static final String ID_PLACEHOLDER = "$id";
    public static final String CUSTOMFIELD_ID_PLACEHOLDER = "$customfieldid";
    public static final String ISSUELINKNAME_PLACEHOLDER = "$issuelinkname";

    /**
     * Static and shared by all instances. Until setContext runs it is empty, and $context is then
     * replaced with nothing.
     */
    public static String context = "";

    /**
     * Shared by all instances and keyed by template name. init replaces it whole with the
     * templates found on the classpath, so readers never see it half filled.
     */
    private static volatile Map<String, String> content = new HashMap<String, String>();

    /**
     * Names of the templates init tries to load, each from celltemplates/<name>.html. A name
     * ending in _inner is the per-value template that gets inserted into the outer template of the
     * same name.
     */
    public static final List<String> TEMPLATES = new ArrayList<String>();
    static {
        // System fields
        TEMPLATES.add("summary");
        TEMPLATES.add("issuetype");
        TEMPLATES.add("issuekey");
        TEMPLATES.add("assignee");
        TEMPLATES.add("reporter");
        TEMPLATES.add("priority");
        TEMPLATES.add("status");
        TEMPLATES.add("resolution");
        TEMPLATES.add("created");
        TEMPLATES.add("updated");
        TEMPLATES.add("duedate");
        TEMPLATES.add("project");
        TEMPLATES.add("creator");
        TEMPLATES.add("security");
        TEMPLATES.add("resolutiondate");
        TEMPLATES.add("components");
        TEMPLATES.add("fixVersions");
        TEMPLATES.add("versions");
        TEMPLATES.add("workratio");
        TEMPLATES.add("watches");
        TEMPLATES.add("subtasks");
        TEMPLATES.add("votes");
        TEMPLATES.add("labels");
        TEMPLATES.add("labels_inner");
        TEMPLATES.add("thumbnail");
        TEMPLATES.add("issuelinks");
        TEMPLATES.add("issuelinks_inner");

        // Custom field types
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes_inner");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:datepicker");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:datetime");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:float");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:textarea");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:multiselect");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:multiselect_inner");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:select");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:textfield");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:url");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:userpicker");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:labels");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:labels_inner");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:project");

        // Greenhopper
        TEMPLATES.add("com.pyxis.greenhopper.jira:gh-sprint");
        TEMPLATES.add("com.pyxis.greenhopper.jira:gh-epic-label");
        TEMPLATES.add("com.pyxis.greenhopper.jira:gh-epic-status");
        TEMPLATES.add("com.pyxis.greenhopper.jira:gh-epic-color");
        TEMPLATES.add("com.pyxis.greenhopper.jira:gh-lexo-rank");
        TEMPLATES.add("com.pyxis.greenhopper.jira:gh-epic-link");
        
		//Tempo
		TEMPLATES.add("com.tempoplugin.tempo-plan-core:tp.iteration.customfield");

        // Group pickers
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker_inner");
        TEMPLATES.add("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker");
        
        // Service desk request participants
		TEMPLATES.add("com.atlassian.servicedesk:sd-request-participants");
		TEMPLATES.add("com.atlassian.servicedesk:sd-request-participants_inner");
    }

    @Override
    public void init() throws IOException {
        // A fresh map stops a reload from keeping templates whose files are gone.
        Map<String, String> loaded = new HashMap<String, String>();
        // A missing resource is only logged at info level and skipped, so the loaded map holds
        // just the templates whose files exist.
        for (String fileName : TEMPLATES) {
            InputStream inputStream = this.getClass().getClassLoader()
                    .getResourceAsStream("celltemplates/" + fileName + ".html");
            if (inputStream != null) {
                StringWriter writer = new StringWriter();
                // IOUtils.copy without a charset decodes the template with the platform default
                // encoding.
                IOUtils.copy(inputStream, writer);
                loaded.put(fileName, writer.toString());
                LOG.info("Template successfully loaded: " + fileName);
                inputStream.close();
            } else {
                LOG.info("Could not load file: " + fileName);
            }
        }

        // The map is swapped in only after every file has been read. An IOException partway
        // through propagates, and the previous map stays in use.
        content = loaded;
        LOG.info("Jexcel template files loading complete.");
    }

    @Override
    public String generateCellHtml(String fieldId, HtmlValueHolder valueHolder) {
        String result = "";

        // A holder that is not populated renders as the empty string without any template lookup,
        // so a missing template is reported only for fields that have a value.
        if (valueHolder.isPopulated()) {
            String htmlSource = content.get(fieldId);
            if (htmlSource == null) {
                // A miss triggers a full reload, which covers calls made before init ran; if the
                // template is still absent, a ValidationException ends rendering.
                htmlSource = forceReadTemplate(fieldId);
                if (htmlSource == null) {
                    LOG.error("Could not find template: " + fieldId);
                    throw new ValidationException("Could not find template: " + fieldId);
                }
            }
            // Example: for a field "labels" whose template contains "$labels_inner", the outer
            // placeholders are filled from the holder. The marker is then replaced by a recursive
            // call for "labels_inner", which has no "_inner_inner" marker and takes the branch
            // below.
            if (htmlSource.contains("$" + fieldId + "_inner")) {
                htmlSource = createHtmlFragment(valueHolder, htmlSource);
                htmlSource = StringUtils.replace(htmlSource, "$" + fieldId + "_inner",
                        generateCellHtml(fieldId + "_inner", valueHolder));
                result = htmlSource;
            } else {
                StringBuilder resultBuilder = new StringBuilder();
                if (valueHolder.isListTypeHolder()) {
                    // For a list, the holder's own values fill the template first. Each element's
                    // values then fill what remains of that partly filled copy, and the separator
                    // is appended after every fragment.
                    htmlSource = createHtmlFragment(valueHolder, htmlSource);
                    for (HtmlValueHolder fragmentValueHolder : valueHolder.getListValues()) {
                        resultBuilder.append(createHtmlFragment(fragmentValueHolder, htmlSource)
                                + valueHolder.getListValuesSeparator());
                    }
                } else {
                    resultBuilder.append(createHtmlFragment(valueHolder, htmlSource));
                }
                // The separator is used as a regular expression anchored at the end to strip the
                // trailing copy; fragments "a, b, " with separator ", " become "a, b". Regex
                // metacharacters in a separator are therefore read as regex, and a single fragment
                // ending in the separator is trimmed too.
                String separatorRegex = valueHolder.getListValuesSeparator() + "$";
                result = resultBuilder.toString().replaceAll(separatorRegex, "");
            }
        }
        return result;
    }

    /**
     * Reloads every template into the shared map. An IOException is logged, not rethrown, and the
     * lookup then runs against whatever map is current.
     */
    private String forceReadTemplate(String fieldId) {
        try {
            init();
        } catch (IOException e) {
            LOG.error("Could not read template files.", e);
        }
        String htmlSource = content.get(fieldId);
        if (htmlSource == null) {
            LOG.error("Could not find template: " + fieldId);
            throw new ValidationException("Could not find template: " + fieldId);
        }
        return htmlSource;
    }

    private String createHtmlFragment(HtmlValueHolder valueHolder, String htmlSource) {
        // $context is replaced before the holder's values. After that, replacement is literal and
        // follows the order of the holder's map keys, and some placeholder names are prefixes of
        // others ($date of $datetimezone, $project of $projectkey).
        String html = StringUtils.replace(htmlSource, "$context", context);
        for (String placeHolder : valueHolder.getValues().keySet()) {
            html = StringUtils.replace(html, placeHolder, valueHolder.getValues().get(placeHolder));
        }
        return html;
    }

    /**
     * True only for a field whose template file was found by the last completed init.
     */
    public static boolean isHtmlGenerationSupportedByPlugin(String fieldId) {
        return content.containsKey(fieldId);
    }

    /**
     * Sets the static field, which affects every instance and every later render.
     */
    public static void setContext(String context) {
        CellHtmlGeneratorImpl.context = context;
    }

}
