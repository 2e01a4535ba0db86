/*
 * Stand-in for github.ankushsachdeva.emojicon.EmojiconTextView (customised emojicon library
 * fork). Emoji are drawn by the platform font; the view adds large emoji and the text colour
 * palette of ColorGridView (index 0 = the view's own text colour).
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

	private ColorStateList defaultColors;
	private float defaultTextSize;

	public EmojiconTextView(Context context) {
		super(context);
		init();
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		defaultColors = getTextColors();
		defaultTextSize = getTextSize();
	}

	/**
	 * Double text size (for messages that are only emoji), or back to the normal size.
	 */
	public void setLargeEmojis(boolean large) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, large ? defaultTextSize * 2 : defaultTextSize);
	}

	public void setTextColorByIndex(int index) {
		int valid = ColorGridView.validIndex(index);
		if (valid != 0) {
			setTextColor(ColorGridView.COLORS[valid]);
		} else if (defaultColors != null) {
			setTextColor(defaultColors);
		}
	}
}
