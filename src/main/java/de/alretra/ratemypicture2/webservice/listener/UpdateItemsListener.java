/*
 * Applies the results of paged list requests to a DynamicUpdateListHandler. A result or error is
 * applied only while the handler is attached and only if the request's id matches the id of the
 * handler's current update, so stale responses are discarded. Subclasses turn the response into
 * items. The request's paging ids decide how those items are merged.
 */
package de.alretra.ratemypicture2.webservice.listener;

import de.alretra.ratemypicture2.DynamicUpdateListHandler;
import de.alretra.ratemypicture2.container.ListItem;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;

public abstract class UpdateItemsListener<T extends ProgressiveListWebserviceRequest, U extends ListItem> implements WebserviceListener<T> {
    protected DynamicUpdateListHandler<U> dynamicUpdateListHandler;

    public UpdateItemsListener(DynamicUpdateListHandler<U> dynamicUpdateListHandler) {
        this.dynamicUpdateListHandler = dynamicUpdateListHandler;
    }

    @Override
    public void onWebserviceSuccess(T request) {
        // Loading is marked finished only for accepted results; discarded ones leave the current
        // loading state untouched.
        if (isValidRequest(request)) {
            List<U> items = handleResult(request);
            dynamicUpdateListHandler.loadingFinished();
            // A maxId request fetches items newer than the list and passes hasMoreContent together
            // with them. A minId request pages older items and then updates hasMoreContent. A
            // request with neither id replaces the whole list. maxId is tested first, so a request
            // carrying both ids is treated as "newer".
            if (request.hasMaxId()) {
                dynamicUpdateListHandler.addNewerItems(items, request.hasMoreContent());
            } else if (request.hasMinId()) {
                dynamicUpdateListHandler.addOlderItems(items);
                dynamicUpdateListHandler.setHasMoreContent(request.hasMoreContent());
            } else {
                dynamicUpdateListHandler.setItems(items);
                dynamicUpdateListHandler.setHasMoreContent(request.hasMoreContent());
            }
        }
    }

	private boolean isValidRequest(T request) {
		boolean valid = false;
		if (!dynamicUpdateListHandler.isAttached()) {
			MyLog.w("Discarding webservice result because Fragment is no longer attached");
		} else if (!request.getRequestId().equals(dynamicUpdateListHandler.getCurrentUpdateRequestId())) {
			MyLog.d("Discarding webservice result because of non-matching request id");
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
    public void onWebserviceError(T request, ErrorStatus errorStatus, Exception ignored) {
        if (isValidRequest(request)) {
            dynamicUpdateListHandler.loadingFinished();
            dynamicUpdateListHandler.onWebserviceError(errorStatus);
        }
    }

    /**
     * Called only for accepted requests, before loadingFinished and before the merge.
     */
    public abstract List<U> handleResult(T request);
}
