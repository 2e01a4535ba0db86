/*
 * Converts generic item messages (title, body, type, date, value and referenced ids) into
 * read-only GenericItem list entries. The static helper maps a list element by element through the
 * message constructor. No field changes after construction.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.utils.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GenericItem extends ListItem {

    public long getSerialVersionUID() {
        return serialVersionUID;
    }

    private static final long serialVersionUID = 4457035431193845493L;

    private String title;
    private String body;

    public enum Type {FOLLOW_UPLOAD, COMMENT, BADGE, REVIEW, OTHER, VERIFICATION, THEME, TOPLIST}

    ;
    private String deviceId;
    private int itemId;
    private Type type;
    private Date date;
    private int value;

    /**
     * Returns a new list in the same order as the input; an empty input gives an empty list.
     */
    public static List<GenericItem> getGenericItemList(List<RmpProtobuf.GenericItem> genericItems) {
        List<GenericItem> result = new ArrayList<>();
        for (RmpProtobuf.GenericItem item : genericItems) {
            result.add(new GenericItem(item));
        }
        return result;
    }

    public GenericItem(RmpProtobuf.GenericItem genericItem) {
        this.id = genericItem.getId();
        this.title = genericItem.getTitle();
        this.body = genericItem.getBody();
        this.deviceId = genericItem.getDeviceId();
        this.itemId = genericItem.getItemId();
        // Converted by constant name. A type name missing from Type makes valueOf throw
        // IllegalArgumentException, and the whole list conversion fails with it.
        this.type = Type.valueOf(genericItem.getType().toString());
        this.date = Tools.setDateFromLong(genericItem.getDate());
        this.value = genericItem.getValue();
    }

    public String getTitle() {
        return title;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getItemId() {
        return itemId;
    }

    public Type getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public String getBody() {
        return body;
    }

    public int getValue() {
        return value;
    }
}
