package de.alretra.ratemypicture2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageResizer {

	/**
	 * Decodes the image file so that its longest side is at most maxSize and turns it upright as
	 * its EXIF orientation says. Throws IOException when the file cannot be decoded.
	 */
	public static Bitmap resizeImage(String filePath, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int longest = Math.max(options.outWidth, options.outHeight);
		if (longest <= 0)
			throw new IOException("Cannot decode " + filePath);

		// The largest power of two that still leaves the longest side at least maxSize.
		int sampleSize = 1;
		while (longest / (sampleSize * 2) >= maxSize)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null)
			throw new IOException("Cannot decode " + filePath);

		Matrix matrix = new Matrix();
		longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > maxSize) {
			float scale = (float) maxSize / longest;
			matrix.postScale(scale, scale);
		}
		int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			matrix.postRotate(90);
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			matrix.postRotate(180);
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			matrix.postRotate(270);

		if (matrix.isIdentity())
			return bitmap;
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (result != bitmap)
			bitmap.recycle();
		return result;
	}
}
