/*
 * Callback contract letting a screen receive webservice error statuses and report whether it is
 * still attached.
 */
package de.alretra.ratemypicture2.webservice;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;

public interface ErrorStatusHandler {
	void onWebserviceError(WebserviceListener.ErrorStatus errorStatus);
	boolean isAttached();
}
