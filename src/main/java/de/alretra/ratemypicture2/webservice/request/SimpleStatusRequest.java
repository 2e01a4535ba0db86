/*
 * Base for requests whose outcome is just a status.
 */
package de.alretra.ratemypicture2.webservice.request;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;

abstract public class SimpleStatusRequest extends BaseWebserviceRequest {
	public SimpleStatusRequest(Context context, WebserviceListener listener) {
		super(context, listener);
	}

	/**
	 * Names must match the protobuf result status names, because getResultStatus converts between
	 * them with valueOf.
	 */
	public enum Status {
		UNKNOWN_ERROR,
		SUCCESS,
		INTERNAL_ERROR,
		INVALID_REQUEST,
		DEVICE_BLOCKED,
		INPUT_TOO_SHORT,
		INPUT_BLOCKED,
		INPUT_QUOTA,
		COMMENTS_DISABLED,
		LOCATION_INVALID,
		INPUT_THROTTLED,
		GENDER_CHANGE_FORBIDDEN
	}
}
