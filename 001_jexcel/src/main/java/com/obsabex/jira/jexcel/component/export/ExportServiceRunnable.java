/*
 * Builds a zip archive in the system temp directory holding one exported workbook file, plus issue
 * attachments, images, comment text files, comment author avatars and a readme. run() first fills
 * the workbook's rows through ContentService if none are set. For each row it writes avatars and
 * attachments into the zip, fills the row's special cells, optionally writes a comment file, and
 * passes the row to the exporter. The exporter output and the readme are appended last. File-name
 * and avatar state is shared across rows, so each issue's zip entries must be written before its
 * cells are built. Progress and any failure are reported through the thread info registered under
 * the current thread's name.
 */
package com.obsabex.jira.jexcel.component.export;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.component.ContentService;
import com.obsabex.jira.jexcel.component.DateFormatter;
import com.obsabex.jira.jexcel.component.HistoryFieldFormatter;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.ColumnConstant;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.ExportForm;
import com.obsabex.jira.jexcel.pojo.IssueAttachmentHandler;
import com.obsabex.jira.jexcel.pojo.JexcelStreamConsumer;
import com.obsabex.jira.jexcel.pojo.MessageResolver;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportServiceRunnable implements Runnable {

	/**
	 * Used both as the classpath resource to copy and as the name of its zip entry.
	 */
	private static final String EXPORT_README_FILENAME = "export_readme.txt";

	private static final Logger LOG = LoggerFactory.getLogger(ExportServiceRunnable.class);

    private static final String ATTACHMENTS_FOLDER_NAME = "attachments/";

    private static final String IMAGES_FOLDER_NAME = "images/";

    private static final String COMMENTS_FOLDER_NAME = "comments/";

    private static final String AVATARS_FOLDER_NAME = "avatars/";

    /**
     * Link type descriptions containing either marker are left out of the linked-issues cell.
     */
    private static final String SUBTASK_INWARD_JIRA = "jira_subtask_inward";

    private static final String SUBTASK_OUTWARD_JIRA = "jira_subtask_outward";

	private final AttachmentManager attachmentManager;

	private final CommentManager commentManager;

	private final IssueLinkManager issueLinkManager;

	private final JExcelExporterI jExcelExporterFactory;

	private final AvatarManager avatarManager;

	private final AvatarService avatarService;

	private final ContentService contentService;

	/**
	 * Assigned by populateThreadInfo at the start of run, and null before that.
	 */
	private JexcelThreadInfo threadInfo;

	private final MessageResolver messageResolver;

	private Workbook workbook;

	private ExportForm options;

	private ApplicationUser user;

	/**
	 * Maps an attachment id to the prefixed name it was given as a duplicate; getFileName reads it
	 * first, so cells show the same name as the zip entry.
	 */
	private Map<Long, String> attachmentFilenameContainer = new HashMap<Long, String>();

	/**
	 * Plain file names already used per issue key, shared by the images and attachments folders of
	 * that issue.
	 */
	private Map<String, Set<String>> attachmentFilenameTracker = new HashMap<String, Set<String>>();

	private String host;

	/**
	 * Avatar content type per user key, recorded when the avatar is written and read by
	 * createAvatarPath to pick the extension.
	 */
	private Map<String, String> avatarContentTypes = new HashMap<String, String>();

    /**
     * One counter for the whole export, not per issue: the first duplicate anywhere becomes
     * "1_name", the next "2_name".
     */
    private int filenamePrefix = 0;

	/**
	 * Keeps the collaborators and export settings; host is not a constructor argument and must be
	 * given through setHost before run.
	 */
	public ExportServiceRunnable(AttachmentManager attachmentManager, CommentManager commentManager, JExcelExporterI jExcelExporterFactory,
								 AvatarManager avatarManager, AvatarService avatarService, Workbook workbook, ExportForm options,
								 ApplicationUser user, HistoryFieldFormatter fieldFormatter, ContentService contentService, ColumnConstant columnConstant,
								 IssueLinkManager issueLinkManager, MessageResolver messageResolver) {
		this.attachmentManager = attachmentManager;
		this.commentManager = commentManager;
		this.jExcelExporterFactory = jExcelExporterFactory;
		this.avatarManager = avatarManager;
		this.avatarService = avatarService;
		this.workbook = workbook;
		this.options = options;
		this.user = user;
		this.contentService = contentService;
		this.issueLinkManager = issueLinkManager;
		this.messageResolver = messageResolver;
	}

	@Override
	public void run() {
		// Must come first, because threadInfo is read on the next line and in the catch block.
		populateThreadInfo();
		final JexcelProgressTracker progressTracker = threadInfo.getProgressTracker();
		FileOutputStream fout = null;
		ZipArchiveOutputStream zout = null;
		try {
			// Rows are only built here when the caller supplied none: by the selected issue keys
			// for a filtered export, otherwise the full table.
			if (workbook.getRows().isEmpty()) {
				if (options.isExportFilteredData()) {
					workbook.setRows(contentService.createRowsByKeys(user, workbook, options.getIssueKeys()));
				} else {
					workbook.setRows(contentService.createTableContent(user, workbook, null));
				}
			}
			// The zip name combines the parsed workbook name and the user name.
			fout = new FileOutputStream(System.getProperty("java.io.tmpdir") + "/" +
					ExportServiceImpl.createZipName(threadInfo.getParsedWorkbookName(), user.getName()));
			zout = prepareZipStream(fout);

            //Create an empty set to track for any duplicate avatars we might come across
            Set<String> avatarTracker = new HashSet<String>();

			//Initialize coverter for export
            JExcelExporter exporter = jExcelExporterFactory.getExporter(options.getExportFormat(), workbook, options, messageResolver);

            //Writing out Header
			exporter.createHeader(workbook.getColumns());
			// Avatars are only needed for HTML comment markup, which links them by relative path.
			boolean exportCommentsToHtml = options.getExportFormat() == JExcelExportTypes.HTML && options.isExportComments();
			boolean exportCommentsToFile = options.isExportComments() && options.getExportCommentOptions() == JExcelExportCommentOptions.FILE;
			int rowNum = 1;
			// Held as a double so rowNum / size below is a floating-point division.
			double size = workbook.getRows().size();
			for (Row row : workbook.getRows()) {
				threadInfo.setLastActive(new Date());
				Issue issue = workbook.getIssues().get(row.getId());
				// Avatars are written before the row is prepared because createAvatarPath, used by
				// mergeComments for the img src, reads the author's avatar content type, which this
				// call records.
				if (exportCommentsToHtml) {
					writeOutCommentAvatars(issue, zout, avatarTracker);
				}
				IssueAttachmentHandler attachmentHandler = new IssueAttachmentHandler(issue.getAttachments());
				// Attachments are written before the row is prepared, so the cells link the names
				// they are stored under, with the prefix a repeated file name gets.
				if (attachmentHandler.hasAttachment()) {
					handleAttachments(zout, issue, attachmentHandler);
				}
				// rowNum is incremented here, so it is already one ahead when progress is
				// computed.
				prepareRowForExport(row, issue, attachmentHandler, rowNum++);
				if (exportCommentsToFile) {
					writeCommentsToFile(issue, zout);
				}
				exporter.addRow(row, workbook.getColumns());
				// With 4 rows, the first gives 2/4*100 = 50 and the last gives 5/4*100 = 125,
				// capped to 99, so 100 is only reported once the whole run is finished.
				Double progress = (rowNum / size) * 100;
				progress = progress >= 100 ? 99 : progress;
				progressTracker.setProgress(progress.intValue());
			}
			exporter.createFooter(options.isPro());
			finalizeStream(fout, zout, exporter);
		} catch (Exception e) {
			LOG.error("An error occured: ",e);
			threadInfo.setException(e);
			IOUtils.closeQuietly(zout);
			IOUtils.closeQuietly(fout);
		}
		// The thread name is the lookup key; ExportServiceImpl.createZip names the thread after
		// the user key.
		ThreadInfoContainer.getInstance().expireThreadInfo(Thread.currentThread().getName());
		// Progress becomes 100 after success and after failure alike; the exception stored on
		// threadInfo tells the two apart.
		progressTracker.setProgress(100);
	}

	private void finalizeStream(FileOutputStream fout, ZipArchiveOutputStream zout, JExcelExporter exporter) throws IOException {
		// The exporter only writes after every row was added, so its entry follows all attachment
		// and avatar entries; closing zout before fout finishes the zip directory before the file
		// closes.
		zout.putArchiveEntry(new ZipArchiveEntry(threadInfo.getParsedWorkbookName() + "." + exporter.getExtension()));
		exporter.write(zout);
		zout.closeArchiveEntry();
		writeReadme(zout);
		zout.close();
		fout.close();
	}

	/**
	 * Errors on one attachment are logged and skipped, so a single unreadable attachment does not
	 * stop the export.
	 */
	private void handleAttachments(ZipArchiveOutputStream zout, Issue issue, IssueAttachmentHandler attachmentHandler) {
		for (Attachment attachment : attachmentHandler.getAttachments()) {
			if (isAttachmentWritePermitted(attachment)) {
                try {
                    // The entry location is computed before streaming, and that call also records
                    // the file name for duplicate detection.
                    attachmentManager.streamAttachmentContent(attachment, new JexcelInputStreamConsumer(zout, createEntryLocation(issue, attachment)));
                } catch (IOException | ValidationException e) {
                    LOG.error("An exception occured on attachment write: ", e);
                }
            }
		}
	}

	private ZipArchiveOutputStream prepareZipStream(FileOutputStream fout) {
		ZipArchiveOutputStream zout = new ZipArchiveOutputStream(fout);
		// Unicode extra fields and UTF-8 keep non-ASCII issue keys and file names readable in the
		// archive.
		zout.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
		zout.setEncoding("UTF-8");
		return zout;
	}

	/**
	 * Images go to images/<KEY>/ when image export is on, other files to attachments/<KEY>/ when
	 * attachment export is on. Two "a.png" images on ABC-1 with the counter at 0 become
	 * images/ABC-1/a.png and images/ABC-1/1_a.png.
	 */
	private String createEntryLocation(Issue issue, Attachment attachment) {
		String entryLocation = null;
        String subFolder = null;
        if (isImageTypeAttachment(attachment) && options.isExportImages()) {
            subFolder = createImagesFolderName(issue);
        } else if (options.isExportAttachments()) {
            subFolder = createAttachmentFolderName(issue);
        }
        if (subFolder != null) {
            String fileName = getFileName(attachment);

            entryLocation = subFolder + fileName;

            Set<String> fileNamesForIssue = attachmentFilenameTracker.get(issue.getKey());

            if (fileNamesForIssue != null && fileNamesForIssue.contains(fileName)) {
                //We remember the object ID with a new filename, and
                //it is possible that this will so get called again at some point
                //so we'll leave the fileNamesForIssue unchanged
                entryLocation = subFolder + getFileNameWithSuffix(attachment);
            } else {
                // The first name seen for an issue creates its set, so later attachments of that
                // issue can be compared against it.
                if (fileNamesForIssue == null) {
                    fileNamesForIssue = new HashSet<String>();
                    attachmentFilenameTracker.put(issue.getKey(), fileNamesForIssue);
                }
                fileNamesForIssue.add(fileName);
            }
			return entryLocation;
		} else {
			// Reached when the option for this attachment's kind is off.
			throw new ValidationException("Not known attachment: " + attachment.getFilename());
		}
	}

	private void populateThreadInfo() {
		Thread thread = Thread.currentThread();
		// The key is the thread name, which ExportThreadFactory builds as "<user key> <workbook
		// name> export".
		threadInfo = ThreadInfoContainer.getInstance().getThreadInfo(thread.getName());

		threadInfo.setThreadId(thread.getId());
		threadInfo.setOwnerKey(user.getKey());
	}

	private void writeReadme(ZipArchiveOutputStream zout) throws IOException {
		// Copies the bundled readme into the zip in 1 KiB chunks.
		InputStream fis = this.getClass().getClassLoader().getResourceAsStream(EXPORT_README_FILENAME);
		zout.putArchiveEntry(new ZipArchiveEntry(EXPORT_README_FILENAME));
		byte[] buffer = new byte[1024];
		int len;
		while ((len = fis.read(buffer)) > 0) {
			zout.write(buffer, 0, len);
		}
		fis.close();
		zout.closeArchiveEntry();
	}

	  /**
	   * Writes each comment author's small avatar once per export into the flat avatars/ folder;
	   * avatarTracker lives in run, so a user commenting on many issues gets one file.
	   */
	  private void writeOutCommentAvatars(Issue issue, ZipArchiveOutputStream zout, Set<String> avatarTracker) throws IOException {
	        //Export avatars if exporting comments to html
	        for (Comment comment : commentManager.getComments(issue)) {
	            ApplicationUser commentOwner = comment.getAuthorApplicationUser();
	            Avatar avatar = avatarService.getAvatar(commentOwner, commentOwner);
                if (!avatarTracker.contains(commentOwner.getKey())) {
                    // The content type is recorded before createAvatarPath runs on the next lines,
                    // so an SVG avatar is stored under ".svg".
                    avatarContentTypes.put(commentOwner.getKey(), avatar.getContentType());
                    avatarTracker.add(commentOwner.getKey());
                    zout.putArchiveEntry(new ZipArchiveEntry(createAvatarPath(issue, commentOwner)));
                    avatarManager.readAvatarData(avatar, AvatarManager.ImageSize.SMALL, new JexcelStreamConsumer(zout));
                    zout.closeArchiveEntry();
                }
	        }
	    }

	private boolean isAttachmentWritePermitted(Attachment attachment) {
		// Images need image export enabled and all other files need attachment export enabled.
		return (isImageTypeAttachment(attachment) && options.isExportImages()) || (!isImageTypeAttachment(attachment) && options.isExportAttachments());
	}

    public static boolean isImageTypeAttachment(Attachment attachment) {
        // A substring test: "image/png" counts as an image, and a null mimetype counts as a
        // non-image.
        return attachment.getMimetype() != null && attachment.getMimetype().contains("image");
    }

	/**
	 * Sets the row number, fills the attachment, comment, image and linked-issue cells that exist,
	 * and hides a cell with setExportReady(false) when its option is off. Afterwards it adds the
	 * attachment, image or CELL-mode comment cells the row lacks but the options ask for.
	 */
	private void prepareRowForExport(Row row, Issue issue, IssueAttachmentHandler attachmentHandler, int rowNum) {
		row.setRowNum(rowNum);
		boolean attachmentsReady = false;
		boolean commentsReady = false;
		boolean imagesReady = false;
		for (String columnName : row.getCells().keySet()) {
			Cell cell = row.getCells().get(columnName);
			if (ColumnEnum.ATTACHMENT.getId().equals(columnName)) {
				attachmentsReady = true;
				cell.setLinkTypeExport(true);
				if (options.isExportAttachments()) {
					populateAttachmentCell(issue, cell, attachmentHandler);
				} else {
					cell.setExportReady(false);
				}

			} else if (ColumnEnum.COMMENT.getId().equals(columnName)) {
				commentsReady = true;
				if (options.isExportComments()) {
					populateCommentCell(issue, cell);
				} else {
					cell.setExportReady(false);
				}
			} else if (ColumnEnum.IMAGES.getId().equals(columnName)) {
				imagesReady = true;
				cell.setLinkTypeExport(true);
				if (options.isExportImages()) {
					populateImageCell(issue, cell, attachmentHandler);
				} else {
					cell.setExportReady(false);
				}
		    } else if (ColumnEnum.LINKED_ISSUES.getId().equals(columnName)) {
                populateLinkedIssueCell(issue, cell);
            }

			// The visible value must not be null here. A collection such as [a, b] becomes "a,b";
			// the trailing comma is stripped, and an empty collection becomes "".
			if (cell.getVisibleValue().equals("0 minutes")) {
				cell.setVisibleValue("");
			} else if(cell.getVisibleValue() instanceof Collection) {
			  Collection collectionValue = (Collection)cell.getVisibleValue();
			  StringBuilder valueBuilder = new StringBuilder();
			  for (Object cv : collectionValue) {
			  	valueBuilder.append(String.valueOf(cv));
			  	valueBuilder.append(",");
			  }
			  cell.setVisibleValue(valueBuilder.toString().replaceAll(",$", ""));
			}
		}

		// Cells added after the loop skip the "0 minutes" and collection handling above.
		if (!attachmentsReady && options.isExportAttachments()) {
			Cell cell = new Cell();
			cell.setLinkTypeExport(true);
			row.getCells().put(ColumnEnum.ATTACHMENT.getId(), cell);
			populateAttachmentCell(issue, cell, attachmentHandler);
		}

		// A comment cell is only added in CELL mode; in FILE mode comments go to separate files.
		if (!commentsReady && options.isExportComments() && options.getExportCommentOptions() == JExcelExportCommentOptions.CELL) {
			Cell cell = new Cell();
			row.getCells().put(ColumnEnum.COMMENT.getId(), cell);
			populateCommentCell(issue, cell);
		}

		if (!imagesReady && options.isExportImages()) {
			Cell cell = new Cell();
			cell.setLinkTypeExport(true);
			row.getCells().put(ColumnEnum.IMAGES.getId(), cell);
			populateImageCell(issue, cell, attachmentHandler);
		}
	}

	private void populateLinkedIssueCell(Issue issue, Cell cell) {
		// Linked issues are not exported to XLS
		if (options.getExportFormat() == JExcelExportTypes.XLS) {
			return;
		}
		// For any other format the cell holds an HTML snippet; for XLS its current value stays as
		// it is.
		cell.setVisibleValue(createLinkedIssueHtmlExport(issue, cell));
	}

	private Object createLinkedIssueHtmlExport(Issue issue, Cell cell) {
		StringBuilder linkedIssueBuilder = new StringBuilder();
		// Outward links show the outward description and the destination issue, inward links the
		// inward description and the source issue.
		for (IssueLink il : issueLinkManager.getOutwardLinks(issue.getId())) {
			String description = il.getIssueLinkType().getOutward();
			String summary = il.getDestinationObject().getSummary();
			String key = il.getDestinationObject().getKey();
			String linkName = il.getIssueLinkType().getName();
			mergeLinkedIssue(linkedIssueBuilder, description, key, summary, linkName);
		}

		for (IssueLink il : issueLinkManager.getInwardLinks(issue.getId())) {
			String description = il.getIssueLinkType().getInward();
			String summary = il.getSourceObject().getSummary();
			String key = il.getSourceObject().getKey();
			String linkName = il.getIssueLinkType().getName();
			mergeLinkedIssue(linkedIssueBuilder, description, key, summary, linkName);
		}
		return linkedIssueBuilder.toString();
	}

	private void mergeLinkedIssue(StringBuilder builder, String description, String key, String summary, String linkName) {
		// Each remaining link becomes for example "<div class='linked-issue'><p>blocks : ABC-2
		// 'Fix it' (Blocks) </p></div> ", with every value HTML-escaped.
		if (description.contains(SUBTASK_OUTWARD_JIRA) || description.contains(SUBTASK_INWARD_JIRA)) {
			return;
		}
		builder.append("<div class='linked-issue'>");
		builder.append("<p>");
		builder.append(escapeHtml(description));
		builder.append(" : ");
		builder.append(escapeHtml(key));
		builder.append(" '");
		builder.append(escapeHtml(summary));
		builder.append("' (");
		builder.append(escapeHtml(linkName));
		builder.append(") ");
		builder.append("</p>");
		builder.append("</div> ");
	}

	private void populateCommentCell(Issue issue, Cell cell) {
		// With no comments the cell is left unchanged. In FILE mode it links the folder
		// comments/<KEY>/, which holds the <KEY>.txt written by writeCommentsToFile.
		if (!commentManager.getComments(issue).isEmpty()) {
			if (options.getExportCommentOptions() == JExcelExportCommentOptions.CELL) {
				cell.setVisibleValue(mergeComments(issue));
			} else {
				cell.setVisibleValue(createCommentsFolderName(issue));
				cell.setLinkTypeExport(true);
			}
		}
	}

	private void populateImageCell(Issue issue, Cell cell, IssueAttachmentHandler attachmentHandler) {
		// The image cell is hidden when the issue has no image attachments.
		if (!attachmentHandler.hasAttachment() || !attachmentHandler.isImageAttachmentPresent()) {
			cell.setExportReady(false);
		} else {
			if (options.getExportFormat() == JExcelExportTypes.HTML) {
				populateImageCellForHtml(issue, cell, attachmentHandler);
			} else {
				populateImageCellForXls(issue, cell, attachmentHandler);
			}
		}
	}

	private void populateImageCellForXls(Issue issue, Cell cell, IssueAttachmentHandler attachmentHandler) {
		// A single image links directly to its file, using the prefixed name if it had one;
		// several images link to the issue's images folder.
		if (attachmentHandler.isOnlyOneImageAttachmentPresent()) {
			cell.setVisibleValue(createImagesFolderName(issue) + getFileName(attachmentHandler.getTheOneImageAttachment()));
		} else {
			cell.setVisibleValue(createImagesFolderName(issue));
		}
	}

	private void populateImageCellForHtml(Issue issue, Cell cell, IssueAttachmentHandler attachmentHandler) {
		// getFileName turns commas into underscores, so the comma-separated list stays splittable;
		// it ends with a comma, as in "images/ABC-1/a.png,images/ABC-1/1_a.png,".
		StringBuilder imageUrlBuilder = new StringBuilder();
		for (Attachment attachment : attachmentHandler.getAttachments()) {
			if (isImageTypeAttachment(attachment)) {
				imageUrlBuilder.append(createImagesFolderName(issue));
				imageUrlBuilder.append(getFileName(attachment));
				imageUrlBuilder.append(",");
			}
		}
		cell.setVisibleValue(imageUrlBuilder.toString());
	}

	private void populateAttachmentCell(Issue issue, Cell cell, IssueAttachmentHandler attachmentHandler) {
		// Hidden when there are no attachments or only images, because images belong in the images
		// column.
		if (!attachmentHandler.hasAttachment() || attachmentHandler.isOnlyImageAttachmentPresent()) {
			cell.setExportReady(false);
		} else {
			if (options.getExportFormat() == JExcelExportTypes.HTML) {
				populateAttachmentCellForHtml(issue, cell, attachmentHandler);
			} else {
				populateAttachmentCellForXls(issue, cell, attachmentHandler);
			}
		}

	}

	/**
	 * One non-image file links to that file; otherwise the cell links to attachments/<KEY>/.
	 */
	private void populateAttachmentCellForXls(Issue issue, Cell cell, IssueAttachmentHandler attachmentHandler) {
		if (attachmentHandler.isOnlyOneAttachmentPresent()) {
			cell.setVisibleValue(createAttachmentFolderName(issue) + getFileName(attachmentHandler.getTheOneAttachment()));
		} else {
			cell.setVisibleValue(createAttachmentFolderName(issue));
		}
	}

	/**
	 * Same list format as the image cell, but only for non-image files.
	 */
	private void populateAttachmentCellForHtml(Issue issue, Cell cell, IssueAttachmentHandler attachmentHandler) {
		StringBuilder attachmentUrlBuilder = new StringBuilder();
		for (Attachment attachment : attachmentHandler.getAttachments()) {
			if (!isImageTypeAttachment(attachment)) {
				attachmentUrlBuilder.append(createAttachmentFolderName(issue));
				attachmentUrlBuilder.append(getFileName(attachment));
				attachmentUrlBuilder.append(",");
			}
		}
		cell.setVisibleValue(attachmentUrlBuilder.toString());
	}

	/**
	 * In FILE mode mergeComments yields plain text, since its HTML branch needs CELL mode.
	 * getBytes uses the platform default charset, and nothing is written for an issue without
	 * comments.
	 */
	private void writeCommentsToFile(Issue issue, ZipArchiveOutputStream zout) throws IOException {
		String mergedComments = mergeComments(issue);
		if (!mergedComments.isEmpty()) {
			zout.putArchiveEntry(new ZipArchiveEntry(createCommentPath(issue)));
			zout.write(mergedComments.getBytes());
			zout.closeArchiveEntry();
		}
	}

	/**
	 * HTML markup is used only for HTML format in CELL mode, with escaped values and the avatar
	 * linked by its relative zip path. Otherwise each comment is plain, unescaped text ending in a
	 * "-----------" line, with CRLF line breaks. " - edited" is added when the update time exists
	 * and differs from the creation time.
	 */
	private String mergeComments(Issue issue) {
		StringBuilder mergedCommentBuilder = new StringBuilder();
		for (Comment comment : commentManager.getComments(issue)) {
			ApplicationUser owner = comment.getAuthorApplicationUser();
			if (options.getExportFormat() == JExcelExportTypes.HTML && options.getExportCommentOptions() == JExcelExportCommentOptions.CELL) {
				mergedCommentBuilder.append("<div class='comment'>");
				mergedCommentBuilder.append("<p>");
				mergedCommentBuilder.append("<a target='_blank' href='");
				// If setHost was not called, StringBuilder writes "null" here.
				mergedCommentBuilder.append(this.host);
				mergedCommentBuilder.append("/secure/ViewProfile.jspa?name=");
				mergedCommentBuilder.append(escapeHtml(owner.getKey()));
				mergedCommentBuilder.append("'>");
				mergedCommentBuilder.append("<img src='");
				mergedCommentBuilder.append(escapeHtml(createAvatarPath(issue, comment.getAuthorApplicationUser())));
				mergedCommentBuilder.append("'/>");
				mergedCommentBuilder.append(escapeHtml(comment.getAuthorFullName()));
				mergedCommentBuilder.append("</a>");
				mergedCommentBuilder.append(" added a comment - ");
				mergedCommentBuilder.append(DateFormatter.format(comment.getCreated(), "clipboard_date_format"));
				if (comment.getUpdated() != null && !comment.getUpdated().equals(comment.getCreated())) {
					mergedCommentBuilder.append(" - edited");
				}
				mergedCommentBuilder.append("</p>");
				mergedCommentBuilder.append("<p>");
				mergedCommentBuilder.append(escapeHtml(comment.getBody()));
				mergedCommentBuilder.append("</p>");
				mergedCommentBuilder.append("</div>");
			} else {
				mergedCommentBuilder.append(comment.getAuthorFullName());
				mergedCommentBuilder.append(" added a comment - ");
				mergedCommentBuilder.append(DateFormatter.format(comment.getCreated(), "clipboard_date_format"));
				if (comment.getUpdated() != null && !comment.getUpdated().equals(comment.getCreated())) {
					mergedCommentBuilder.append(" - edited");
				}
				mergedCommentBuilder.append("\r\n");
				mergedCommentBuilder.append(comment.getBody());
				mergedCommentBuilder.append("\r\n");
				mergedCommentBuilder.append("-----------");
				mergedCommentBuilder.append("\r\n");
			}
		}
		return mergedCommentBuilder.toString();
	}

	/**
	 * A null value is rendered as the text "null". Example: Tom's <b> becomes Tom&#39;s &lt;b&gt;.
	 */
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	/**
	 * Returns the prefixed name if this attachment was renamed as a duplicate, otherwise the
	 * original name with commas replaced, so "a,b.txt" becomes "a_b.txt".
	 */
	private String getFileName(Attachment attachment) {
		String fileName = attachmentFilenameContainer.get(attachment.getId());

		if (fileName == null) {
			fileName = attachment.getFilename().replaceAll(",", "_");
		}

		return fileName;
	}

    /**
     * Only called for a name already used in the issue; the stored name makes later getFileName
     * calls return the same prefixed name.
     */
    private String getFileNameWithSuffix(Attachment attachment) {
        String fileName = attachment.getFilename().replaceAll(",","_");
        filenamePrefix++;
        fileName = filenamePrefix + "_" + fileName;
        attachmentFilenameContainer.put(attachment.getId(), fileName);
        return fileName;
    }

	private String createAttachmentFolderName(Issue issue) {
		return ATTACHMENTS_FOLDER_NAME + issue.getKey() + "/";
	}

	private String createImagesFolderName(Issue issue) {
		return IMAGES_FOLDER_NAME + issue.getKey() + "/";
	}

	private String createCommentPath(Issue issue) {
		return createCommentsFolderName(issue) + issue.getKey() + ".txt";
	}

	private String createCommentsFolderName(Issue issue) {
		return COMMENTS_FOLDER_NAME + issue.getKey() + "/";
	}

	private String createAvatarPath(Issue issue, ApplicationUser avatarOwner) {
        String extension;
        // The extension follows the owner's avatar content type. Before that avatar is written it
        // is null, and ".png" is used.
        if("image/svg+xml".equals(avatarContentTypes.get(avatarOwner.getKey()))) {
            extension = ".svg";
        } else {
            extension = ".png";
        }
		// The issue is not part of the path, so one file such as avatars/jdoe.png serves every
		// issue.
		return createAvatarsFolderName(issue) + avatarOwner .getKey() + extension;
	}

	/**
	 * Returns the same folder for every issue, matching the one-avatar-per-user tracking in
	 * writeOutCommentAvatars.
	 */
	private String createAvatarsFolderName(Issue issue) {
		return AVATARS_FOLDER_NAME;
	}

    public String getHost() {
        return host;
    }

    /**
     * mergeComments reads host while run is working, so it must be set before the thread starts.
     */
    public void setHost(String host) {
        this.host = host;
    }

}
