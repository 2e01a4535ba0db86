/*
 * Holds the fields shared by chat messages, which subclasses fill in their constructors; after
 * construction, only the status and the grouped count can change from outside.
 */
package de.alretra.ratemypicture2.container;

import java.util.Date;

public abstract class AbstractMessage extends ListItem
{
	private static final long serialVersionUID = -7554185356965513128L;

	public enum Status
	{
		OK, BLOCKED, DELETED, ADMIN_DELETED, SKIPPED
	}

	protected String itemId;

	protected String deviceId;

	protected String username;

	protected String profilePicture;

	protected String text;

	protected Date date;

	protected Status status;

	protected boolean own;

	/**
	 * Starts at 1 so a message counts itself; each incGroupedMessagesCount call adds one more
	 * message folded into it.
	 */
	private int groupedMessagesCount = 1;

	protected boolean verifiedDevice;

	protected int color;

	protected boolean isOnlyEmoji;

	public String getItemId()
	{
		return itemId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getUsername()
	{
		return username;
	}

	public String getProfilePicture()
	{
		return profilePicture;
	}

	public String getText()
	{
		return text;
	}

	public Date getDate()
	{
		return date;
	}

	public Status getStatus()
	{
		return status;
	}

	public boolean isOwn()
	{
		return own;
	}

	/**
	 * The only setter; ChatMessage.createSkippedMessage uses it to mark its placeholder as
	 * SKIPPED.
	 */
	public void setStatus(Status status)
	{
		this.status = status;
	}

	public int getGroupedMessagesCount()
	{
		return groupedMessagesCount;
	}

	public void incGroupedMessagesCount()
	{
		groupedMessagesCount++;
	}

	public boolean isVerifiedDevice()
	{
		return verifiedDevice;
	}

	public int getColor()
	{
		return color;
	}

	public boolean isOnlyEmoji()
	{
		return isOnlyEmoji;
	}

}
