/*
 * Loads a list of mixed items from load_whats_new.v2.php, sending the current offset, and converts
 * the result's generic entries into GenericItem containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.GenericItem;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadWhatsNewRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_whats_new.v2.php";

    /**
     * Starts at 0 and is sent under offset with every request. setOffset changes the value that
     * the next send passes along.
     */
    private int offset = 0;

    public LoadWhatsNewRequest(Context context, WebserviceListener<LoadWhatsNewRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        addParameter("offset", offset);

        return postRequest(REMOTE_FILE_NAME);
    }

    /**
     * Maps the result through GenericItem.getGenericItemList and makes no request of its own.
     */
    public List<GenericItem> getResultItems() {

        return GenericItem.getGenericItemList(this.result.getGenericItemList());
    }

    public void setOffset(int offset) {

        this.offset = offset;
    }
}
