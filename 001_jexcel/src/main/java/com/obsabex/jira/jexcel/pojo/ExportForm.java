/*
 * Holds the settings for one export request: the format, flags for including attachments, images
 * and comments (with option objects for images and comments), the issue keys to export, and plugin
 * details. Every getter returns the stored field as it is, and every setter overwrites it without
 * validation. The fields are not linked, so an option object can be set while its matching flag
 * stays false.
 */
package com.obsabex.jira.jexcel.pojo;

import com.obsabex.jira.jexcel.component.export.JExcelExportCommentOptions;
import com.obsabex.jira.jexcel.component.export.JExcelExportImageOptions;
import com.obsabex.jira.jexcel.component.export.JExcelExportTypes;

import java.util.ArrayList;
import java.util.List;

public class ExportForm
{
	/**
	 * Starts false, like the other initialized flags; exportFilteredData and isPro are also false
	 * by default as Java boolean fields.
	 */
	private boolean includeUsername = false;

	public boolean isIncludeUsername()
	{
		return includeUsername;
	}

	public void setIncludeUsername(boolean includeUsername)
	{
		this.includeUsername = includeUsername;
	}

	/**
	 * Stays null until setExportFormat is called, as do both option objects and pluginName.
	 */
	private JExcelExportTypes exportFormat;
    private boolean exportAttachments = false;
    private boolean exportImages = false;
    private JExcelExportImageOptions exportImageOptions;
    private boolean exportComments = false;
    private JExcelExportCommentOptions exportCommentOptions;
    
    /**
     * Starts as an empty list so callers can add keys without a null check. getIssueKeys returns
     * this same list, so changes made through it change the form. setIssueKeys replaces the list
     * outright and may set it to null.
     */
    private List<String> issueKeys = new ArrayList<String>();
    private boolean exportFilteredData;
    private String pluginName;
    private boolean isPro;
    
    public JExcelExportTypes getExportFormat()
	{
		return exportFormat;
	}
	public void setExportFormat(JExcelExportTypes exportFormat)
	{
		this.exportFormat = exportFormat;
	}
	public boolean isExportAttachments()
	{
		return exportAttachments;
	}
	public void setExportAttachments(boolean exportAttachments)
	{
		this.exportAttachments = exportAttachments;
	}
	public boolean isExportImages()
	{
		return exportImages;
	}
	public void setExportImages(boolean exportImages)
	{
		this.exportImages = exportImages;
	}
	public JExcelExportImageOptions getExportImageOptions()
	{
		return exportImageOptions;
	}
	public void setExportImageOptions(JExcelExportImageOptions exportImageOptions)
	{
		this.exportImageOptions = exportImageOptions;
	}
	public boolean isExportComments()
	{
		return exportComments;
	}
	public void setExportComments(boolean exportComments)
	{
		this.exportComments = exportComments;
	}
	public JExcelExportCommentOptions getExportCommentOptions()
	{
		return exportCommentOptions;
	}
	public void setExportCommentOptions(JExcelExportCommentOptions exportCommentOptions)
	{
		this.exportCommentOptions = exportCommentOptions;
	}
	public List<String> getIssueKeys()
	{
		return issueKeys;
	}
	public void setIssueKeys(List<String> issueKeys)
	{
		this.issueKeys = issueKeys;
	}
	public boolean isExportFilteredData()
	{
		return exportFilteredData;
	}
	public void setExportFilteredData(boolean exportFilteredData)
	{
		this.exportFilteredData = exportFilteredData;
	}
	/**
	 * Under JavaBeans naming, the isPro/setPro pair exposes a property called "pro", not "isPro".
	 */
	public boolean isPro()
	{
		return isPro;
	}
	public void setPro(boolean isPro)
	{
		this.isPro = isPro;
	}
	public String getPluginName()
	{
		return pluginName;
	}
	public void setPluginName(String pluginName)
	{
		this.pluginName = pluginName;
	}
}
