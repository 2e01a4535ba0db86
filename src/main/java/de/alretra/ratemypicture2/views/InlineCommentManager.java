/*
 * Shows an inline box for writing a comment on one picture and sends what is typed as an
 * AddCommentRequest, along with the chosen text color index. initCommentView finds and wires the
 * views inside a given layout. show opens the box for a picture and focuses its text field. A send
 * tap or the hardware enter key then posts the text, and the result status becomes a toast and
 * decides whether the box stays closed or opens again. An emoji popup works on the same text field
 * to insert emoji, delete characters and pick the text color, and the color index is kept in the
 * default shared preferences. initCommentView must run before show, hide or isVisible, which use
 * the views it looks up.
 */
package de.alretra.ratemypicture2.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;

import github.ankushsachdeva.emojicon.ColorGridView;
import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class InlineCommentManager {

    private Context context;
    /**
     * May be null; the emoji popup is then given 0 as the rated picture count.
     */
    private ClientInfo clientInfo;
    /**
     * Set by show and read both by the more-comments click and by sendComment for the picture id,
     * so show must run before any comment is sent.
     */
    private Picture picture;

    /**
     * Callbacks to the host; isAttached gates all handling of a finished request, so no toast or
     * visibility change happens once it returns false.
     */
    public interface InlineCommentListener {

        boolean isAttached();

        void onShowMoreComments(Picture picture);

        void onWebserviceError(WebserviceListener.ErrorStatus errorStatus);
    }

    private InlineCommentListener inlineCommentListener;
    private View commentFrame;

    protected EmojiconEditText mMessageText;
    private ImageButton mSendButton;


    /**
     * Its icon is the keyboard image while the emoji popup is open and the emoticon image
     * otherwise; every path that dismisses the popup resets it.
     */
    private ImageButton emojiButton;
    private EmojiconsPopup emojiPopup;


    public InlineCommentManager(Context context, ClientInfo clientInfo) {
        this.context = context;
        this.clientInfo = clientInfo;
    }

    public void setInlineCommentListener(InlineCommentListener inlineCommentListener) {
        this.inlineCommentListener = inlineCommentListener;
    }

    /**
     * The view must contain the comment frame, the more-comments link, the text field and both
     * buttons; container is handed to the emoji popup. The frame starts hidden until show is
     * called.
     */
    public void initCommentView(View view, final ViewGroup container) {
        commentFrame = view.findViewById(R.id.rating_comment_frame);
        // A tap on the frame's own background closes the box.
        commentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentFrame.setVisibility(View.GONE);
            }
        });
        commentFrame.setVisibility(View.GONE);

        view.findViewById(R.id.rating_more_comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap does nothing until show has stored a picture, or when no listener is
                // set.
                if (picture != null && inlineCommentListener != null) {
                    inlineCommentListener.onShowMoreComments(picture);
                }
            }
        });

        mMessageText = (EmojiconEditText) view.findViewById(R.id.message_write_text);
        mMessageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the key-down event of an IME_NULL action sends, so the up event of the same
                // enter press does not send a second time; returning true consumes every editor
                // action.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    addComment();
                }
                return true;
            }
        });

        mMessageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focused) {

                // Leaving the field closes both the emoji popup and the soft keyboard, so neither
                // stays on screen without a focused field.
                if (!focused) {
                    if (emojiPopup != null && emojiPopup.isShowing()) {
                        emojiPopup.dismiss();
                        emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);
                    }
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);
                }
            }
        });

        // Comment button
        mSendButton = (ImageButton) view.findViewById(R.id.message_write_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addComment();
            }
        });

        // Must come after mMessageText is assigned, because it sets the field's text color;
        // emojiButton is assigned later, which works because the popup listeners that touch it
        // only run on later user input.
        initEmojiViews(container);
        emojiButton = (ImageButton) view.findViewById(R.id.message_write_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Toggles the popup and swaps the button icon to match its new state.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                    emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);
                } else {
                    showEmojiKeyboard();
                    emojiButton.setImageResource(R.drawable.ic_action_keyboard);
                }
            }
        });

    }

    /**
     * Rejects text shorter than two characters with a toast and leaves the box open; for example
     * "a" only shows the toast, while "ok" is sent.
     */
    private void addComment() {
        String text = mMessageText.getText().toString();
        if (text.length() < 2) {
            Toast.makeText(context, R.string.message_too_short, Toast.LENGTH_SHORT).show();

        } else {
            // The color index, not a color value, is sent with the comment.
            int color = mMessageText.getTextColorIndex();
            if (emojiPopup != null && emojiPopup.isShowing()) {
                emojiPopup.dismiss();
                emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);
            }

            sendComment(text, color);

            // The box closes as soon as the request is sent; the result handler below may open it
            // again.
            commentFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the request with a listener that reacts to its outcome, fills in text, color and
     * picture id, and then sends it.
     */
    private void sendComment(String text, int color) {
        AddCommentRequest request = new AddCommentRequest(context,
                new WebserviceListener<AddCommentRequest>() {

                    @Override
                    public void onWebserviceSuccess(AddCommentRequest request) {
                        if (inlineCommentListener != null && inlineCommentListener.isAttached()) {
                            int toastText;
                            // Statuses without their own message, INPUT_TOO_SHORT among them, fall
                            // to the generic error toast.
                            switch (request.getResultStatus()) {
                                case SUCCESS:
                                    toastText = R.string.add_comment_success;
                                    break;
                                case DEVICE_BLOCKED:
                                    toastText = R.string.add_comment_blocked;
                                    break;
                                case INPUT_QUOTA:
                                    toastText = R.string.add_comment_limit;
                                    break;
                                case INPUT_BLOCKED:
                                    toastText = R.string.add_message_badwords;
                                    break;
                                case COMMENTS_DISABLED:
                                    toastText = R.string.add_comment_comments_blocked;
                                    break;
                                default:
                                    toastText = R.string.add_message_error;
                                    break;
                            }
                            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();

                            // SUCCESS, DEVICE_BLOCKED and COMMENTS_DISABLED keep the box closed,
                            // because retrying would not help; every other status opens it again.
                            // For example, INPUT_QUOTA shows the limit toast and then reopens the
                            // box.
                            switch (request.getResultStatus()) {
                                case SUCCESS:
                                    break;
                                case DEVICE_BLOCKED:
                                case COMMENTS_DISABLED:
                                    break;
                                case INPUT_BLOCKED:
                                case INPUT_TOO_SHORT:
                                    commentFrame.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    // For any other result reopen the input field
                                    commentFrame.setVisibility(View.VISIBLE);
                                    break;
                            }

                        }
                    }

                    @Override
                    public void onWebserviceError(
                            AddCommentRequest request,
                            WebserviceListener.ErrorStatus errorStatus,
                            Exception ex) {
                        // Unlike the success path, this reopens the box without checking
                        // isAttached, then passes the error status to the host.
                        commentFrame.setVisibility(View.VISIBLE);

                        if (inlineCommentListener != null) {
                            inlineCommentListener.onWebserviceError(errorStatus);
                        }
                    }
                });
        request.setText(text);
        request.setColor(color);
        request.setPictureId(picture.getId());
        request.send();
    }

    public void show(Picture picture) {
        // A null picture is ignored, and the previously stored picture and box state stay as they
        // were.
        if (picture == null) return;

        this.picture = picture;

        commentFrame.setVisibility(View.VISIBLE);

        // Clears any earlier draft so each show starts empty.
        mMessageText.setText("");

        // Simulate a tap on the text field to focus it and open the keyboard
        mMessageText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 200 ms, a synthetic down and up touch at the field's corner acts as a tap,
                // which focuses the field and brings up the keyboard.
                mMessageText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                mMessageText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
            }

        }, 200);


    }

    public void hide() {
        commentFrame.setVisibility(View.GONE);
    }

    private void showEmojiKeyboard() {

        // The popup is requested first and the soft keyboard is shown after it; when the keyboard
        // later closes, the listener set in initEmojiViews dismisses the popup.
        emojiPopup.showAtBottomPending();

        final InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mMessageText, InputMethodManager.SHOW_IMPLICIT);

    }

    private void initEmojiViews(ViewGroup container) {

        // Initialize Emoji Popup
        int ratedPics = 0;
        if (clientInfo != null) {
            // The user's total rating count is handed to the popup.
            ratedPics = clientInfo.getProfile().getRatingCountTotal();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The color index saved by the color listener below; index 0 when nothing has been saved
        // yet.
        int selectedColor = settings.getInt("prefs_selected_color", 0);

        mMessageText.setTextColorByIndex(selectedColor);

        emojiPopup = new EmojiconsPopup(container, context, selectedColor, ratedPics);
        emojiPopup.setSizeForSoftKeyboard();

        //Listener for emoji selection
        emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {

                Editable mEditable = mMessageText.getText();
                // Inserts at the selection start, so any selected text stays and the emoji goes in
                // front of it.
                mEditable.insert(mMessageText.getSelectionStart(), emojicon.getEmoji());
            }
        });

        emojiPopup.setOnColorClickedListener(new ColorGridView.OnColorClickedListener() {

            @Override
            public void onColorClicked(int color, int colorIndex) {
                // Picking a color recolors the field, closes the popup and saves the index for the
                // next time the views are set up.
                mMessageText.setTextColorByIndex(colorIndex);
                emojiPopup.dismiss();
                emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // commit writes synchronously, so the stored index is in place before this
                // callback returns.
                settings.edit().putInt("prefs_selected_color", colorIndex).commit();
            }
        });

        //Listener for the backspace key in the emoji popup
        emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Backspace is simulated as a soft-keyboard DEL key press on the field, so the
                // field deletes the character before the cursor exactly as a typed backspace
                // would.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                mMessageText.dispatchKeyEvent(event);
            }
        });


        //If the keyboard is closed, dismiss the emoji popup and change emojiButton to smiley icon
        emojiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // Runs only when the popup is open, so the icon is not reset needlessly.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                    emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);
                }
            }
        });
    }

    /**
     * True only while the box is VISIBLE; both GONE and INVISIBLE count as hidden.
     */
    public boolean isVisible() {
        return commentFrame.getVisibility() == View.VISIBLE;
    }
}
