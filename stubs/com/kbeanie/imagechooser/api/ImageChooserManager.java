/*
 * Stand-in for com.kbeanie.imagechooser.api.ImageChooserManager (image chooser library, not served
 * by any registry). choose() starts the platform's picker (ACTION_GET_CONTENT) or camera
 * (ACTION_IMAGE_CAPTURE into a file in the app's storage) for the fragment's result; submit()
 * takes that result, copies a picked picture into the app's storage, and calls the listener on
 * the calling thread.
 * On Android 7+ the camera gets the file through android.support.v4.content.FileProvider with the
 * authority "<package>.imagechooser", which the manifest must declare (files-path "imagechooser/").
 */
package com.kbeanie.imagechooser.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

	private static final String DIRECTORY = "imagechooser";

	private final Fragment fragment;
	private final int type;
	private ImageChooserListener listener;
	private String capturePath;

	/**
	 * @param shouldCreateThumbnails not used: the app reads only the original file.
	 */
	public ImageChooserManager(Fragment fragment, int type, boolean shouldCreateThumbnails) {
		this.fragment = fragment;
		this.type = type;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the file the camera writes to (keep it for reinitialize()), or null for a pick.
	 */
	public String choose() throws Exception {
		if (type == ChooserType.REQUEST_PICK_PICTURE) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			fragment.startActivityForResult(intent, type);
			return null;
		}
		if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
			Context context = fragment.getActivity();
			File file = newFile(context);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 24) {
				uri = FileProvider.getUriForFile(context, context.getPackageName() + ".imagechooser", file);
			} else {
				uri = Uri.fromFile(file);
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			fragment.startActivityForResult(intent, type);
			capturePath = file.getAbsolutePath();
			return capturePath;
		}
		throw new IllegalArgumentException("Unknown chooser type " + type);
	}

	/**
	 * Restores the camera's file after the fragment was recreated.
	 */
	public void reinitialize(String path) {
		capturePath = path;
	}

	public void submit(int requestCode, Intent data) {
		String path;
		try {
			if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
				if (capturePath == null || new File(capturePath).length() == 0) {
					listener.onError("The camera saved no picture");
					return;
				}
				path = capturePath;
			} else {
				Uri uri = data != null ? data.getData() : null;
				if (uri == null) {
					listener.onError("No picture was chosen");
					return;
				}
				path = copyToStorage(uri);
			}
		} catch (IOException | SecurityException e) {
			listener.onError(String.valueOf(e.getMessage()));
			return;
		}
		listener.onImageChosen(new ChosenImage(path));
	}

	private String copyToStorage(Uri uri) throws IOException {
		Context context = fragment.getActivity();
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		File file = newFile(context);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file.getAbsolutePath();
	}

	private static File newFile(Context context) throws IOException {
		File directory = new File(context.getFilesDir(), DIRECTORY);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create " + directory);
		}
		return new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
	}
}
