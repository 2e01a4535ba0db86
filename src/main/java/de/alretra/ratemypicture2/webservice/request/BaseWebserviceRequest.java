/*
 * Base for webservice calls. The constructor collects the common POST parameters and creates a
 * Handler, subclasses add their own parameters and call postRequest, and the response comes back
 * as a Handler message. That message is parsed as a protobuf Result and routed to the
 * WebserviceListener as success or as an error status. Connection failures map to NO_CONNECTION,
 * unparseable bodies to CONNECTION_BLOCKED, and a LOGIN_REQUIRED result status to LOGIN_REQUIRED.
 * Parameters live in one map that is encoded only when the request is posted, so addParameter
 * calls made after postRequest are not sent.
 */
package de.alretra.ratemypicture2.webservice.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.utils.Installation;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.HttpsConnection;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.acra.ACRA;

abstract public class BaseWebserviceRequest {

	/**
	 * Null until postRequest runs; listeners compare it against the id of the current update.
	 */
	private UUID requestId;
	public static class WebserviceHandler extends Handler {
	}
	private Map<String, String> postData = new HashMap<String, String>();
	protected WebserviceListener mWebserviceListener;
	private Installation mInstallation;
	private final String accountToken;
	protected RmpProtobuf.Result result;
	private Handler mWebserviceHandler;

	public BaseWebserviceRequest(Context context, WebserviceListener listener) {

		this.mInstallation = new Installation(context);
		this.mWebserviceListener = listener;

		// With a null context the token is null, and addParameter then sends it as an empty
		// string.
		if(context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.accountToken = prefs.getString("account_token_v1", "");
		} else {
			this.accountToken = null;
		}

		// Base parameters are added before any subclass parameter, so a subclass using the same
		// name overwrites them.
		this.addBaseParameters();
		this.initHandler();
	}

	private void initHandler() {
		// The no-argument Handler binds to the Looper of the constructing thread, so requests must
		// be built on a Looper thread, and all listener callbacks run there.
		this.mWebserviceHandler = new WebserviceHandler() {
			@Override
			public void handleMessage(Message msg) {
				Exception e;
				byte[] response;

				switch (msg.what) {

					case HttpsConnection.DID_ERROR:
						e = (Exception) msg.obj;
						mWebserviceListener.onWebserviceError(BaseWebserviceRequest.this, WebserviceListener.ErrorStatus.NO_CONNECTION, e);
						break;
					case HttpsConnection.DID_SUCCEED:
						response = (byte[]) msg.obj;
						handleResponse(response);
						break;
				}

				super.handleMessage(msg);
			}
		};
	}

	private void addBaseParameters() {
		this.addParameter("v", Integer.toString(3330));
		this.addParameter("tkn", this.accountToken);
		this.addParameter("u", mInstallation.getId());
	}

	abstract public UUID send();

	protected UUID postRequest(String remoteFileName) {
		final String url = System.getProperty("rmp.webservice", "https://webservice.example/v3/api/") + remoteFileName;

		MyLog.d("Webservice: Posting to " + remoteFileName + " (" + this.postData.size() + " Parameter)");
		MyLog.i(remoteFileName + "?" + this.getPostDataString(true));

		final HttpsConnection connection = new HttpsConnection(
				url, this.getPostDataString(), mWebserviceHandler);
		connection.post();
		// A new UUID is generated on every call, so re-posting the same object changes its id and
		// earlier responses stop matching.
		requestId = UUID.randomUUID();
		return requestId;
	}

	protected void addParameter(String name, String value) {
		// A null name is logged and ignored, and a null value is sent as an empty string. A
		// repeated name replaces the earlier value because the parameters are kept in a map.
		if (name == null) {
			MyLog.w("Webservice: POST parameter is NULL");
		} else {
			if (value == null) {
				MyLog.w("Webservice: POST value for parameter " + name + " is NULL");
				value = "";
			}
			this.postData.put(name, value);
		}
	}

	protected void addParameter(String name, int value) {
		this.postData.put(name, Integer.toString(value));
	}

	private void handleResponse(byte[] response) {
		if(response == null) {
			mWebserviceListener.onWebserviceError(this, WebserviceListener.ErrorStatus.NO_CONNECTION, new Exception("Response is null"));
		} else {
			try {
				MyLog.d("Parsing result…");
				this.result = RmpProtobuf.Result.parseFrom(response);
				// A LOGIN_REQUIRED status is reported as an error even though the body parsed, so
				// success listeners never see it.
				if (this.result.getStatus().equals(RmpProtobuf.Result.ResultStatus.LOGIN_REQUIRED)) {
					MyLog.d("Webservice Response: Login required");
					mWebserviceListener.onWebserviceError(this, WebserviceListener.ErrorStatus.LOGIN_REQUIRED, new Exception());
				} else {
					mWebserviceListener.onWebserviceSuccess(this);
				}
			} catch (InvalidProtocolBufferException e) {
				// The raw body and the masked request are attached to the crash report before the
				// exception is sent.
				ACRA.getErrorReporter().putCustomData("webserverResponse", new String(response));
				ACRA.getErrorReporter().putCustomData("webserverRequest", this.getPostDataString(true));
				ACRA.getErrorReporter().handleException(e);

				MyLog.w("Invalid response: " + new String(response));
				e.printStackTrace();
				mWebserviceListener.onWebserviceError(this, WebserviceListener.ErrorStatus.CONNECTION_BLOCKED, e);
			}
		}
	}

	private String getPostDataString() {
		return getPostDataString(false);
	}

	// hideToken masks the account token for logs and crash reports
	private String getPostDataString(boolean hideToken) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		// HashMap iteration order is unspecified, so parameter order in the body can vary; for
		// example, {v=3330, tkn=abc} could encode as "tkn=abc&v=3330".
		for (Map.Entry<String, String> entry : this.postData.entrySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			try {
				// With hideToken, tkn becomes "***", which URLEncoder leaves as is, giving
				// "tkn=***" in logs.
				String value = hideToken && "tkn".equals(entry.getKey()) ? "***" : entry.getValue();
				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				ACRA.getErrorReporter().handleException(e);
			}
		}

		return result.toString();
	}

	public UUID getRequestId() {
		return requestId;
	}

	public SimpleStatusRequest.Status getResultStatus() {
		// Converts by constant name, so it needs a parsed result, and it throws
		// IllegalArgumentException for a server status with no Status constant of the same name.
		return SimpleStatusRequest.Status.valueOf(result.getStatus().toString());
	}
}
