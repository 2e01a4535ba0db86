/*
 * Stand-in for github.ankushsachdeva.emojicon.EmojiconGridView (customised emojicon library
 * fork): a small fixed grid of emoji; a tap hands the emoji to the listener.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends LinearLayout {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	private static final int[] CODE_POINTS = { 0x1F600, 0x1F602, 0x1F60D, 0x1F609, 0x1F60E, 0x1F622,
			0x1F621, 0x1F44D, 0x1F44E, 0x2764, 0x1F525, 0x1F389 };
	private static final int COLUMNS = 6;

	private OnEmojiconClickedListener listener;

	public EmojiconGridView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < CODE_POINTS.length; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				row.setOrientation(HORIZONTAL);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			final Emojicon emojicon = new Emojicon(new String(Character.toChars(CODE_POINTS[i])));
			TextView cell = new TextView(context);
			cell.setText(emojicon.getEmoji());
			cell.setTextSize(26);
			cell.setGravity(Gravity.CENTER);
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onEmojiconClicked(emojicon);
					}
				}
			});
			row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
		this.listener = listener;
	}
}
