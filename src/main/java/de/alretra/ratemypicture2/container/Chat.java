/*
 * Builds a chat list entry from its protobuf form and derives what the UI shows from the
 * participant list: a joined name string, the other person in a two-person chat, the owner, the
 * active members and a display title. Names, the other participant and the owner are computed on
 * first request and cached in fields, so they reflect the participants as they were at that
 * moment. Status values are mapped by enum name, so the protobuf enums and the local enums must
 * share names.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.utils.Constants;
import de.alretra.ratemypicture2.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class Chat extends ListItem
{
	private static final long serialVersionUID = 445703321193845493L;

	public enum Status
	{
		OK, DELETED
	}

	private Status status;

	private String title;

	private ChatMessage lastMessage;

	private List<ChatParticipant> participants;

	private String participantNames;

	private ChatParticipant otherParticipant;

	private ChatParticipant owner;

	private ChatParticipant.Status participantStatus;

	private boolean updating;

	public Chat(de.alretra.ratemypicture2.protobuf.RmpProtobuf.Chat chat)
	{
		this.id = chat.getId();
		// valueOf throws IllegalArgumentException if the protobuf status name has no local
		// counterpart; participantStatus below follows the same rule.
		this.status = Status.valueOf(chat.getStatus().toString());
		this.title = chat.getTitle();
		this.lastMessage = new ChatMessage(chat.getLastMessage());
		this.participants = ChatParticipant.getChatParticipantList(chat.getParticipantList());
		this.participantStatus = ChatParticipant.Status.valueOf(chat.getParticipantStatus().toString());
	}

	public static List<Chat> getChatList(List<de.alretra.ratemypicture2.protobuf.RmpProtobuf.Chat> chats)
	{
		List<Chat> result = new ArrayList<Chat>();
		for (de.alretra.ratemypicture2.protobuf.RmpProtobuf.Chat chat : chats)
		{
			result.add(new Chat(chat));
		}
		return result;
	}

	public long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public Status getStatus()
	{
		return status;
	}

	public String getTitle()
	{
		return title;
	}

	public ChatMessage getLastMessage()
	{
		// Instead of returning null, this creates an empty message, keeps it and logs a warning,
		// so callers can always dereference the result.
		if (lastMessage == null)
		{
			lastMessage = new ChatMessage();
			MyLog.w("Trying to get lastMessage member of chat but is null!");
		}
		return lastMessage;
	}

	public List<ChatParticipant> getParticipants()
	{
		return participants;
	}

	public ChatParticipant.Status getParticipantStatus()
	{
		return participantStatus;
	}

	public String getParticipantNames()
	{
		if (participantNames == null)
		{
			// An empty list returns "" without caching anything, so this check repeats on each
			// call. Example: usernames alpha and beta give "alpha, beta".
			if (participants.size() == 0)
			{
				return "";
			}

			StringBuilder builder = new StringBuilder();
			for (ChatParticipant participant : participants)
			{
				if (builder.length() > 0)
				{
					builder.append(", ");
				}
				builder.append(participant.getUsername());
			}
			participantNames = builder.toString();
		}
		return participantNames;
	}

	public ChatParticipant getOtherParticipant()
	{
		if (getParticipants().size() > 2)
		{
			MyLog.w("Calling getOtherParticipant despite having more than two!");
		}
		// Picks the first participant whose device id differs from Constants.ownDeviceId; if none
		// does, the result stays null and the search runs again on the next call.
		if (otherParticipant == null)
		{
			for (ChatParticipant participant : getParticipants())
			{
				if (!participant.getDeviceId().equals(Constants.ownDeviceId))
				{
					otherParticipant = participant;
					break;
				}
			}
		}
		return otherParticipant;
	}

	public List<ChatParticipant> getActiveParticipants()
	{
		List<ChatParticipant> activeParticipants = new ArrayList<ChatParticipant>();
		for (ChatParticipant participant : getParticipants())
		{
			// Only OWNER and ACCEPTED participants count as active, and a new list is built on
			// each call.
			if (participant.getStatus().equals(ChatParticipant.Status.OWNER)
					|| participant.getStatus().equals(ChatParticipant.Status.ACCEPTED))
			{
				activeParticipants.add(participant);
			}
		}
		return activeParticipants;
	}

	public ChatParticipant getOwner()
	{
		if (owner == null)
		{
			for (ChatParticipant participant : getParticipants())
			{
				if (participant.getStatus() == ChatParticipant.Status.OWNER)
				{
					owner = participant;
					break;
				}
			}
		}
		return owner;
	}

	public String getCreatedTitle()
	{
		boolean hasTitle = getTitle() != null && !getTitle().equals("");
		// With more than two participants, this returns the title if it is non-empty and otherwise
		// the joined names; with exactly two, the other participant's username; with zero or one,
		// "You".
		return getParticipants().size() > 2 && hasTitle ? getTitle()
				: getParticipants().size() > 2 ? getParticipantNames()
						: getParticipants().size() == 2 ? getOtherParticipant().getUsername() : "You";
	}

	public boolean isOwner(String deviceId)
	{
		ChatParticipant owner = getOwner();
		// Returns false when the given id, the owner or the owner's device id is null; otherwise
		// it does an exact string comparison.
		return deviceId != null && owner != null && owner.getDeviceId() != null
				? getOwner().getDeviceId().equals(deviceId) : false;
	}

	public boolean isUpdating()
	{
		return updating;
	}

	public void setUpdating(boolean updating)
	{
		this.updating = updating;
	}

	public void setParticipantStatus(ChatParticipant.Status participantStatus)
	{
		this.participantStatus = participantStatus;
	}

}
