/*
 * Answers questions about one collection of Jira attachments. An attachment counts as an image
 * when its MIME type contains "image". Every method except hasAttachment iterates the collection,
 * so it must be non-null. The two presence checks cache their first answer, and setAttachments
 * does not reset that cache.
 */
package com.obsabex.jira.jexcel.pojo;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.Collection;

public class IssueAttachmentHandler
{
	private Collection<Attachment> attachments;

	/**
	 * Null means not yet computed; a Boolean is used instead of boolean to get this third state.
	 */
	private Boolean imageAttachmentPresent = null;
	private Boolean onlyImageAttachmentPresent = null;
	private Attachment theOneImageAttachment = null;
	private Attachment theOneAttachment = null;

	public IssueAttachmentHandler(Collection<Attachment> attachments)
	{
		this.attachments = attachments;
	}

	public Collection<Attachment> getAttachments()
	{
		return attachments;
	}

	public void setAttachments(Collection<Attachment> attachments)
	{
		this.attachments = attachments;
	}

	public boolean hasAttachment()
	{
		return attachments != null && !attachments.isEmpty();
	}

	public boolean isImageAttachmentPresent()
	{
		if (imageAttachmentPresent != null)
			return imageAttachmentPresent;

		for (Attachment attachment : attachments)
		{
			if (isImage(attachment))
			{
				imageAttachmentPresent = true;
				return true;
			}
		}
		imageAttachmentPresent = false;
		return false;
	}

	public boolean isOnlyImageAttachmentPresent()
	{
		if (onlyImageAttachmentPresent != null)
			return onlyImageAttachmentPresent;

		for (Attachment attachment : attachments)
			if (!isImage(attachment))
			{
				onlyImageAttachmentPresent = false;
				return false;
			}
		onlyImageAttachmentPresent = true;
		return true;
	}
	
	/**
	 * Counts images and stops at the second one. For [pdf, png] it returns true and records the
	 * png. For [png, jpg] it clears the record and returns false. It recomputes on every call.
	 */
	public boolean isOnlyOneImageAttachmentPresent()
	{
		short imageAttachments = 0;
		for (Attachment attachment : attachments)
			if (isImage(attachment)) {
				imageAttachments++;
				if (imageAttachments>1){
					theOneImageAttachment = null;
					return false;
				}
				theOneImageAttachment = attachment;
			}
		return true;
	}
	
	/**
	 * Counts only non-image attachments, so [png, pdf] returns true and records the pdf for
	 * getTheOneAttachment.
	 */
	public boolean isOnlyOneAttachmentPresent()
	{
		short attachmentsNum = 0;
		for (Attachment attachment : attachments)
			if (!isImage(attachment)) {
				attachmentsNum++;
				if (attachmentsNum>1){
					theOneAttachment = null;
					return false;
				}
				theOneAttachment = attachment;
			}
		return true;
	}

	/**
	 * Throws NoSuchElementException on an empty collection, so check hasAttachment first.
	 */
	public Attachment getFirstAttachment()
	{
		return attachments.iterator().next();
	}

	public Attachment getTheOneImageAttachment()
	{
		return theOneImageAttachment;
	}
	
	public Attachment getTheOneAttachment()
	{
		return theOneAttachment;
	}

	private boolean isImage(Attachment attachment)
	{
		return attachment.getMimetype() != null && attachment.getMimetype().contains("image");
	}
	
}
