/*
 * Stand-in for github.ankushsachdeva.emojicon.EmojiconEditText (customised emojicon library
 * fork). Emoji are drawn by the platform font; the field keeps the chosen colour index of the
 * ColorGridView palette (index 0 = the field's own text colour).
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

	private ColorStateList defaultColors;
	private int colorIndex;

	public EmojiconEditText(Context context) {
		super(context);
		defaultColors = getTextColors();
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultColors = getTextColors();
	}

	public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		defaultColors = getTextColors();
	}

	public void setTextColorByIndex(int index) {
		colorIndex = ColorGridView.validIndex(index);
		if (colorIndex != 0) {
			setTextColor(ColorGridView.COLORS[colorIndex]);
		} else if (defaultColors != null) {
			setTextColor(defaultColors);
		}
	}

	public int getTextColorIndex() {
		return colorIndex;
	}
}
