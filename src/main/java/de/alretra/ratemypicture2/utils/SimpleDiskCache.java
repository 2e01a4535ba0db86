/*
 * Stores string values in a DiskLruCache opened with one value per entry, always at index 0.
 * Writes go through an Editor that is committed or aborted; reads go through a Snapshot that is
 * closed after use. Opening with a different appVersion makes DiskLruCache drop the existing
 * entries.
 */
package de.alretra.ratemypicture2.utils;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String key/value store on DiskLruCache. Keys are MD5-hashed, since DiskLruCache accepts only
 * [a-z0-9_-] keys.
 */
public class SimpleDiskCache {
	private static final int VALUE_INDEX = 0;

	private final DiskLruCache diskLruCache;

	private SimpleDiskCache(File dir, int appVersion, long maxBytes) throws IOException {
		diskLruCache = DiskLruCache.open(dir, appVersion, 1, maxBytes);
	}

	public static SimpleDiskCache open(File dir, int appVersion, long maxBytes) throws IOException {
		return new SimpleDiskCache(dir, appVersion, maxBytes);
	}

	public boolean contains(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = diskLruCache.get(toInternalKey(key));
		if (snapshot == null)
			return false;
		// Closing the snapshot releases its open file streams.
		snapshot.close();
		return true;
	}

	public void put(String key, String value) throws IOException {
		DiskLruCache.Editor editor = diskLruCache.edit(toInternalKey(key));
		// DiskLruCache returns no editor while another edit of the same entry is open.
		if (editor == null)
			throw new IOException("Entry is being edited: " + key);
		try {
			editor.set(VALUE_INDEX, value);
			editor.commit();
		} finally {
			// A no-op after a successful commit; if set or commit throws, the entry is aborted
			// instead of staying locked.
			editor.abortUnlessCommitted();
		}
	}

	/**
	 * Returns null when the key is absent.
	 */
	public StringEntry getString(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = diskLruCache.get(toInternalKey(key));
		if (snapshot == null)
			return null;
		try {
			return new StringEntry(snapshot.getString(VALUE_INDEX));
		} finally {
			snapshot.close();
		}
	}

	public void delete(String key) throws IOException {
		diskLruCache.remove(toInternalKey(key));
	}

	private static String toInternalKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// BigInteger drops leading zero bytes, so %032x pads back to 32 hex digits; signum 1
			// keeps the value non-negative.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so both branches are treated as
			// impossible.
			throw new AssertionError(e);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static class StringEntry {
		private final String string;

		public StringEntry(String string) {
			this.string = string;
		}

		public String getString() {
			return string;
		}
	}
}
