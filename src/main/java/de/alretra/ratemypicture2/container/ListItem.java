package de.alretra.ratemypicture2.container;

import java.io.Serializable;

/**
 * Base of all list entries. Two items are equal when they have the same class and the same
 * non-null id; an item without id is equal only to itself.
 */
public abstract class ListItem implements Serializable {
	private static final long serialVersionUID = 7241902846381105541L;

	protected String id;

	/**
	 * UI state for the action mode and picture picking; neither Gson nor Bundles keep it.
	 */
	private transient boolean selected;

	protected ListItem() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		return id != null && id.equals(((ListItem) o).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
