/*
 * Adapts the generic listener to SimpleStatusRequest results. Callbacks are dropped unless the
 * ErrorStatusHandler reports it is attached. Successes are reduced to the parsed result status,
 * and errors are forwarded as their ErrorStatus.
 */
package de.alretra.ratemypicture2.webservice.listener;

import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

public abstract class StatusListener implements WebserviceListener<SimpleStatusRequest> {
	private ErrorStatusHandler errorStatusHandler;

	public StatusListener(ErrorStatusHandler errorStatusHandler) {
		this.errorStatusHandler = errorStatusHandler;
	}

	@Override
	public void onWebserviceSuccess(SimpleStatusRequest request) {
		// The attachment check keeps late responses from touching a screen that has already gone.
		if (errorStatusHandler.isAttached()) {
			webserviceSuccess(request.getResultStatus());
		}
	}

	@Override
	public void onWebserviceError(SimpleStatusRequest request, ErrorStatus errorStatus, Exception exception) {
		if (errorStatusHandler.isAttached()) {
			errorStatusHandler.onWebserviceError(errorStatus);
		}
	}

	/**
	 * Receives the server's status converted into SimpleStatusRequest.Status, including
	 * non-SUCCESS values.
	 */
	public abstract void webserviceSuccess(SimpleStatusRequest.Status status);
}
