/*
 * Converts protobuf theme messages into serializable Theme objects holding a title, description,
 * active flag and the theme's pictures, which are converted through Picture.getPictureList.
 * getThemeList maps a whole protobuf list one element at a time and keeps its order.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class that contains a theme definition
 * 
 */
public class Theme extends ListItem {
	private static final long serialVersionUID = 44570351661223593L;
	/**
	 * Created empty and filled once in the constructor; getPictures hands out this same list, so
	 * changes made by callers change the theme.
	 */
	private List<Picture> pictures = new ArrayList<Picture>();
	private String title;
	private String description;
	boolean active;

	public Theme(RmpProtobuf.Theme theme) {
		this.id = theme.getId();
		this.pictures.addAll(Picture.getPictureList(theme.getPictureList()));
		this.title = theme.getTitle();
		this.description = theme.getDescription();
		this.active = theme.getActive();
	}

	public static List<Theme> getThemeList(List<RmpProtobuf.Theme> themes) {
		List<Theme> result = new ArrayList<Theme>();
		for (RmpProtobuf.Theme theme : themes) {
			result.add(new Theme(theme));
		}
		return result;
	}

	public boolean isActive() {
		return active;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
	
	public List<Picture> getPictures() {
		return pictures;
	}
	
	
}
