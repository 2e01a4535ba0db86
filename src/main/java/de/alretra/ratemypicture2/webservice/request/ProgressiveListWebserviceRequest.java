/*
 * Adds paging to a request: optional minId and maxId bounds are sent as min_id and max_id
 * parameters, and the listener uses them to decide how the returned items merge into a list.
 * hasMoreContent exposes the server's flag once a response has been parsed.
 */
package de.alretra.ratemypicture2.webservice.request;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;

import java.util.UUID;

abstract public class ProgressiveListWebserviceRequest extends BaseWebserviceRequest {
	@SuppressWarnings("unused")
	protected String maxId;
	protected String minId;

	public ProgressiveListWebserviceRequest(Context context, WebserviceListener<? extends ProgressiveListWebserviceRequest> listener) {
		super(context, listener);
	}

	public String getMinId() {
		return minId;
	}

	public void setMinId(final String minId) {
		this.minId = minId;
	}

	@SuppressWarnings("unused")
	public String getMaxId() {
		return maxId;
	}

	@SuppressWarnings("unused")
	public void setMaxId(final String maxId) {
		this.maxId = maxId;
	}

	protected UUID postRequest(String remoteFileName) {
		// The bounds are added at post time, so setters called before postRequest take effect. A
		// null bound is left out, not sent empty.
		if (this.minId != null) {
			addParameter("min_id", minId);
		}
		if (this.maxId != null) {
			addParameter("max_id", maxId);
		}
		return super.postRequest(remoteFileName);
	}

    public boolean hasMaxId() {
        return this.maxId != null;
    }

    public boolean hasMinId() {
        return this.minId != null;
    }

    public boolean hasMoreContent() {
        // Valid only after a successful parse; before that, result is null.
        return this.result.hasMoreContent();
    }
}
