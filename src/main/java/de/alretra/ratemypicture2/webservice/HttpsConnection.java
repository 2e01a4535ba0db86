/*
 * Runs one HTTP request as a Runnable and reports the outcome through an Android Handler. post()
 * hands the connection to the ConnectionManager singleton; whichever thread then calls run()
 * performs the blocking request. The result is delivered as a Message: DID_SUCCEED carries the
 * response body as a byte array, and DID_ERROR carries the IOException. Because the messages go
 * through the Handler, the listener code runs on that Handler's thread rather than on the network
 * thread.
 */
package de.alretra.ratemypicture2.webservice;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpsConnection implements Runnable {
	public final static int DID_ERROR = 1;
	public final static int DID_SUCCEED = 2;
	private final String url;
	private final String data;
	private final Handler handler;
	private HttpsMethod method;

	private enum HttpsMethod {
		GET, POST
	}

	public HttpsConnection(final String url, final String data, final Handler handler) {
		this.url = url;
		this.data = data;
		this.handler = handler;
	}

	/**
	 * Only records the method and queues the connection; the request itself happens later, when
	 * run() executes.
	 */
	public void post() {
		this.method = HttpsMethod.POST;
		ConnectionManager.getInstance().push(this);
	}

	@Override
	public void run() {
		byte[] result;
		try {
			result = performRequest();
			// Only an IOException becomes DID_ERROR; other runtime exceptions escape run() and no
			// message is sent.
			handler.sendMessage(Message.obtain(handler, DID_SUCCEED, result));
		} catch (IOException e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
	}

	private byte[] performRequest() throws IOException {
		final URL url = new URL(this.url);
		final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
			// setDoOutput(true) makes HttpURLConnection send a request body, so the request always
			// goes out as a POST with the encoded form data.
			urlConnection.setDoOutput(true);
			// The declared length and the bytes written in writeStream both come from
			// data.getBytes() with the default charset, so they match; a different encoding in one
			// place would break the fixed-length body.
			urlConnection.setFixedLengthStreamingMode(this.data.getBytes().length);
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			writeStream(out);
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			return readStream(in);
		} finally {
			// Runs even when writing or reading throws, so the connection is released on both the
			// success path and the failure path.
			urlConnection.disconnect();
		}
	}

	private void writeStream(OutputStream out) throws IOException {
		BufferedOutputStream bout = new BufferedOutputStream(out);
		bout.write(this.data.getBytes());
		bout.flush();
		bout.close();
	}

	private byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads in 16 KB chunks and appends only nRead bytes each time, so a short final read does
		// not add stale buffer contents.
		byte[] data = new byte[16384];
		int nRead;
		while ((nRead = in.read(data, 0, data.length)) != -1) {
			bos.write(data, 0, nRead);
		}
		bos.flush();
		return bos.toByteArray();
	}
}
