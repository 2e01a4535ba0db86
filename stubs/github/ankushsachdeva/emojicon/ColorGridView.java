/*
 * Stand-in for github.ankushsachdeva.emojicon.ColorGridView (customised emojicon library fork):
 * a row of text colour choices. It also holds the colour palette the Emojicon text views use.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColorGridView extends LinearLayout {

	public interface OnColorClickedListener {
		void onColorClicked(int color, int colorIndex);
	}

	/**
	 * Text colours by index. Index 0 is the view's own default text colour; COLORS[0] is only
	 * the colour of its swatch.
	 */
	static final int[] COLORS = { 0xFF444444, 0xFFD32F2F, 0xFFF57C00, 0xFF388E3C, 0xFF1976D2,
			0xFF7B1FA2, 0xFFC2185B };

	private static final int SELECTED_BACKGROUND = 0xFFDDDDDD;

	private final TextView[] swatches = new TextView[COLORS.length];
	private OnColorClickedListener listener;

	/**
	 * @return the index, or 0 (the default colour) when it is not in the palette.
	 */
	static int validIndex(int index) {
		return index > 0 && index < COLORS.length ? index : 0;
	}

	public ColorGridView(Context context, int selectedIndex) {
		super(context);
		setOrientation(HORIZONTAL);
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < COLORS.length; i++) {
			final int index = i;
			TextView swatch = new TextView(context);
			swatch.setText("A");
			swatch.setTypeface(Typeface.DEFAULT_BOLD);
			swatch.setTextSize(22);
			swatch.setTextColor(COLORS[i]);
			swatch.setGravity(Gravity.CENTER);
			swatch.setMinimumWidth((int) (40 * density));
			swatch.setMinimumHeight((int) (40 * density));
			swatch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
					if (listener != null) {
						listener.onColorClicked(COLORS[index], index);
					}
				}
			});
			swatches[i] = swatch;
			addView(swatch, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		select(validIndex(selectedIndex));
	}

	public void setOnColorClickedListener(OnColorClickedListener listener) {
		this.listener = listener;
	}

	private void select(int selectedIndex) {
		for (int i = 0; i < swatches.length; i++) {
			swatches[i].setBackgroundColor(i == selectedIndex ? SELECTED_BACKGROUND : Color.TRANSPARENT);
		}
	}
}
