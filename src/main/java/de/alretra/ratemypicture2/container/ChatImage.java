/*
 * Holds a chat picture bitmap and its filename, and can encode the bitmap as text for sending.
 */
package de.alretra.ratemypicture2.container;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ChatImage extends ListItem
{
	private static final long serialVersionUID = 221334607530038888L;

	public enum Status
	{
		OK, WAITING_FOR_REVIEW, BLOCKED, DELETED
	}

	public enum Source
	{
		UNKNOWN, CAMERA, GALLERY
	}

	private Bitmap picture;

	private String filename;

	public ChatImage()
	{
		super();
	}

	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public void setPicture(Bitmap bitmap)
	{
		this.picture = bitmap;
	}

	public Bitmap getPicture()
	{
		return picture;
	}

	/**
	 * Compresses the current bitmap to JPEG at quality 80 and Base64-encodes the bytes with the
	 * DEFAULT flag, which inserts line breaks; a picture must be set first.
	 */
	public String getPictureBase64()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

}
