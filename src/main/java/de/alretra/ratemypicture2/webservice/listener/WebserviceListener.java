package de.alretra.ratemypicture2.webservice.listener;

import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

public interface WebserviceListener<T extends BaseWebserviceRequest> {

	/**
	 * Called when the Webservice call finished successfully
	 */
	void onWebserviceSuccess(T result);

	/**
	 * Called when an error occurs
	 */
	void onWebserviceError(T result, ErrorStatus errorStatus, Exception exception);

	/**
	 * NO_CONNECTION covers I/O failures and null bodies. CONNECTION_BLOCKED covers an unparsable
	 * body.
	 */
	enum ErrorStatus {
		NO_CONNECTION, CONNECTION_BLOCKED, INTERNAL, LOGIN_REQUIRED
	}
}
