/*
 * Callback contract between a paged list and its web service requests: request creation, the
 * request id, loading state and the three ways to deliver items. A loader can drive it because it
 * extends DynamicUpdateListLoader.
 */
package de.alretra.ratemypicture2;

import de.alretra.ratemypicture2.container.ListItem;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public interface DynamicUpdateListHandler<T extends ListItem> extends DynamicUpdateListLoader, ErrorStatusHandler {

	ProgressiveListWebserviceRequest createUpdateRequest();

	UUID getCurrentUpdateRequestId();

	void loadingFinished();

    void setHasMoreContent(boolean hasMoreContent);

	void setItems(List<T> list);

	void addOlderItems(List<T> list);

	/**
	 * skippedOlderData is accepted here, but DynamicUpdateListFragment ignores it.
	 */
	void addNewerItems(List<T> list, boolean skippedOlderData);

}
