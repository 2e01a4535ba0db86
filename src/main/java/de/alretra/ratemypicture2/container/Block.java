/*
 * Wraps a protobuf Block as a list item, copying its id, username, device id and picture id at
 * construction.
 */
package de.alretra.ratemypicture2.container;

import java.util.ArrayList;
import java.util.List;

public class Block extends ListItem
{
	private static final long serialVersionUID = 4457035166193845493L;

	private String username;

	private String deviceId;

	private String pictureId;

	public Block(de.alretra.ratemypicture2.protobuf.RmpProtobuf.Block block)
	{
		this.id = block.getId();
		this.username = block.getUsername();
		this.deviceId = block.getDeviceId();
		this.pictureId = block.getPictureId();
	}

	/**
	 * Converts each protobuf block in input order; an empty input gives an empty list, and every
	 * call returns a new list.
	 */
	public static List<Block> getBlockList(List<de.alretra.ratemypicture2.protobuf.RmpProtobuf.Block> blocks)
	{
		List<Block> result = new ArrayList<Block>();
		for (de.alretra.ratemypicture2.protobuf.RmpProtobuf.Block block : blocks)
		{
			result.add(new Block(block));
		}
		return result;
	}

	public long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public String getUsername()
	{
		return username;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getPictureId()
	{
		return pictureId;
	}

}
