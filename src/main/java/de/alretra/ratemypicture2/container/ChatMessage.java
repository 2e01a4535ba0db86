/*
 * Turns protobuf chat messages into message objects, copying every field and deriving whether the
 * text is a lone emoji; equality and hashing rest on the message id alone.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ChatMessage extends AbstractMessage
{
	private static final long serialVersionUID = 445703321193845493L;

	public enum Type
	{
		TEXT, USER_LEFT, USER_JOINED, USER_INVITED, USER_REMOVED, IMAGE
	}

	private Type type;

	private boolean revealed;

	public ChatMessage(de.alretra.ratemypicture2.protobuf.RmpProtobuf.ChatMessage message)
	{
		this.id = message.getId();
		// The owning chat's id is stored as itemId.
		this.itemId = message.getChatId();
		this.deviceId = message.getDeviceId();
		this.username = message.getUsername();
		this.profilePicture = message.getProfilePictureId();
		this.text = message.getText();
		this.color = message.getColor();
		this.date = Tools.setDateFromLong(message.getDate());
		this.status = Status.valueOf(message.getStatus().toString());
		this.type = Type.valueOf(message.getType().toString());
		this.own = message.getOwn();

		// Lengths count UTF-16 units, so one emoji outside the Basic Multilingual Plane, which
		// takes two units, still qualifies. Empty text fails this test, which keeps codePointAt
		// from running on an empty string. Example: "ab" has first code point 97, so it is not
		// treated as emoji.
		boolean max2Chars = text.length() == 1 || text.length() == 2;
		boolean isEmoticon = max2Chars && Character.codePointAt(text, 0) > 255;
		this.isOnlyEmoji = max2Chars && isEmoticon;
	}

	public static List<ChatMessage> getChatMessageList(List<de.alretra.ratemypicture2.protobuf.RmpProtobuf.ChatMessage> messages)
	{
		List<ChatMessage> result = new ArrayList<ChatMessage>();
		for (de.alretra.ratemypicture2.protobuf.RmpProtobuf.ChatMessage message : messages)
		{
			result.add(new ChatMessage(message));
		}
		return result;
	}

	/**
	 * Marker message with the SKIPPED status and type TEXT (the adapter switches on the type). All
	 * other fields, including id, stay null.
	 */
	public static ChatMessage createSkippedMessage()
	{
		ChatMessage message = new ChatMessage();
		message.setStatus(Status.SKIPPED);
		message.type = Type.TEXT;
		return message;
	}

	/**
	 * Leaves every field at its default; createSkippedMessage uses it, and so does Chat when its
	 * last message is missing.
	 */
	protected ChatMessage()
	{
	}

	public long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public Type getType()
	{
		return type;
	}

	public boolean isRevealed()
	{
		return revealed;
	}

	public void setRevealed(boolean revealed)
	{
		this.revealed = revealed;
	}

	@Override
	public boolean equals(Object o)
	{
		// Any AbstractMessage with the same non-null id counts as equal, whatever its subclass;
		// with a null id, only the same instance matches, and hashCode then returns 0.
		boolean result = this == o;
		if (!result)
		{
			if (o instanceof AbstractMessage)
			{
				AbstractMessage that = (AbstractMessage) o;
				result = id != null && id.equals(that.id);
			}
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		return id != null ? id.hashCode() : 0;
	}

}
