/*
 * Load actions and state checks that a paging list exposes to scroll listeners.
 */
package de.alretra.ratemypicture2;

public interface DynamicUpdateListLoader {

	void updateAllItems();

	void loadNewerItems();

	void loadOlderItems();

	boolean isLoading();

	boolean hasMoreContent();
}
