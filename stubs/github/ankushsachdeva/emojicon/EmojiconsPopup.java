/*
 * Stand-in for github.ankushsachdeva.emojicon.EmojiconsPopup (customised emojicon library fork):
 * a popup at the bottom of the window, built in code, with a small emoji grid, a row of text
 * colours and a backspace key. It watches the root view's layout to tell when the soft keyboard
 * opens or closes.
 */
package github.ankushsachdeva.emojicon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EmojiconsPopup extends PopupWindow {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	private final View rootView;
	private final Context context;
	/** Passed by the callers; nothing in the popup depends on it. */
	private final int ratedPicturesCount;
	private final EmojiconGridView emojiconGrid;
	private final ColorGridView colorGrid;
	private OnEmojiconBackspaceClickedListener backspaceListener;
	private OnSoftKeyboardOpenCloseListener keyboardListener;
	private boolean keyboardOpen;

	public EmojiconsPopup(View rootView, Context context, int selectedColorIndex, int ratedPicturesCount) {
		super(context);
		this.rootView = rootView;
		this.context = context;
		this.ratedPicturesCount = ratedPicturesCount;

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		emojiconGrid = new EmojiconGridView(context);
		content.addView(emojiconGrid, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout bottomRow = new LinearLayout(context);
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		bottomRow.setGravity(Gravity.CENTER_VERTICAL);
		colorGrid = new ColorGridView(context, selectedColorIndex);
		bottomRow.addView(colorGrid, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView backspace = new TextView(context);
		backspace.setText("\u232B");
		backspace.setTextSize(26);
		backspace.setTextColor(Color.DKGRAY);
		backspace.setPadding(24, 0, 24, 0);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backspaceListener != null) {
					backspaceListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		bottomRow.addView(backspace, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(bottomRow, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(content);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Not focusable, so the text field keeps the focus and the soft keyboard.
		setFocusable(false);
	}

	/**
	 * Starts watching the root view: a visible window frame more than 100 dp shorter than the
	 * root view means the soft keyboard is open; the popup then takes the keyboard's height. The
	 * listener hears each change.
	 */
	public void setSizeForSoftKeyboard() {
		if (rootView == null) {
			return;
		}
		final int threshold = (int) (100 * context.getResources().getDisplayMetrics().density);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect visible = new Rect();
						rootView.getWindowVisibleDisplayFrame(visible);
						int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
						if (keyboardHeight > threshold) {
							// Covers the keyboard, as the library did.
							if (getHeight() != keyboardHeight) {
								setHeight(keyboardHeight);
								if (isShowing()) {
									update(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
								}
							}
							if (!keyboardOpen) {
								keyboardOpen = true;
								if (keyboardListener != null) {
									keyboardListener.onKeyboardOpen(keyboardHeight);
								}
							}
						} else if (keyboardOpen) {
							keyboardOpen = false;
							if (keyboardListener != null) {
								keyboardListener.onKeyboardClose();
							}
						}
					}
				});
	}

	/**
	 * Shows the popup at the bottom of the window at once (the library waited for the soft
	 * keyboard, so without one it never showed). Nothing happens before the window exists.
	 */
	public void showAtBottomPending() {
		View anchor = rootView;
		if (anchor == null && context instanceof Activity) {
			anchor = ((Activity) context).getWindow().getDecorView();
		}
		if (anchor == null || anchor.getWindowToken() == null || isShowing()) {
			return;
		}
		showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		emojiconGrid.setOnEmojiconClickedListener(listener);
	}

	public void setOnColorClickedListener(ColorGridView.OnColorClickedListener listener) {
		colorGrid.setOnColorClickedListener(listener);
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		this.backspaceListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		this.keyboardListener = listener;
	}
}
