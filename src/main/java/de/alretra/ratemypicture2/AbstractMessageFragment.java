package de.alretra.ratemypicture2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import de.alretra.ratemypicture2.adapter.SendingMessagesAdapter;
import de.alretra.ratemypicture2.container.AbstractMessage;
import de.alretra.ratemypicture2.container.ChatImage;
import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.SendingMessage;
import de.alretra.ratemypicture2.gcm.BaseBroadcastReceiver;
import de.alretra.ratemypicture2.utils.ImageResizer;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.Tools;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import github.ankushsachdeva.emojicon.ColorGridView;
import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.acra.ACRA;

/**
 * Fragment with chat/message functionality
 *
 */
abstract public class AbstractMessageFragment <T extends AbstractMessage> extends DynamicUpdateDeleteListFragment<T> implements
		ImageChooserListener {

	/** request identifier for username dialog */
	public static final int REQUEST_SET_USERNAME = 1;

	public static final String EXTRA_CHAT = "chat";

	protected EmojiconEditText mMessageText;

	private ImageView imagePreview;

	private View imagePreviewFrame;

	private ImageButton emojiButton;

	private ImageButton mSendButton;

	/** handler for delayed list refreshing */
	private final Handler refreshHandler = new Handler();

	/** runnable to refresh list */
	private Runnable refreshRunnable;

	/** temp receiver for messages, only active when this fragment is visible */
	private BaseBroadcastReceiver broadcastReceiver;

	/** list view for queued messages */
	private ListView sendingMessagesList;

	private EmojiconsPopup emojiPopup;

    private ImageChooserManager imageChooserManager;

    private int imageChooserType;

    private String imageChooserFilePath;

    private ChatImage currentChatImage;

    private SendingMessagesAdapter sendingMessagesAdapter;

    private List<SendingMessage> sendingMessages = new ArrayList<>();;

	/**
	 * Called when the action mode is created; startActionMode() was called.
	 *
	 * @param inflater
	 * @param menu
	 */
	@Override
	boolean onCreateActionMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.messages_context, menu);
		return true;
	}

	/**
	 * Called when an action mode item is clicked.
	 *
	 * @param mode
	 * @param item
	 */
	@Override
	boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_copy:
				// Copies the single checked message. Only its text goes to the clipboard.
				int pos = getList().getCheckedItemPosition();
				T item_copy = listItems.get(pos);
				Tools.copyTextToClipboard(getActivity(), item_copy.getText());
                Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
				mode.finish();
				return true;
			default:
				return super.onActionItemClicked(mode, item);
		}
	}

	/**
	 * Initialize fragment, restore image chooser state
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Restores the chooser state written in onSaveInstanceState. It is needed to finish a
        // camera or gallery result that arrives after the fragment was recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                imageChooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                imageChooserFilePath = savedInstanceState.getString("media_path");
            }
        }
		super.onCreate(savedInstanceState);

        // load temp receiver for messages
        broadcastReceiver = new MessageBroadcastReceiver();
	}

	/**
	 * Creates list view and set scroll listener.
	 *
	 * @param inflater
	 *            Layout Inflater
	 * @param container
	 *            View Group
	 * @param savedInstanceState
	 *            Bundle
	 * @return View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mMessageText = (EmojiconEditText) view.findViewById(R.id.message_write_text);
		mMessageText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handle hitting the sendButton key to send a message
				if (actionId == EditorInfo.IME_NULL
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					addMessage();
				}

				return true;
			}
		});

        mMessageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the text field closes the emoji popup.
                if (!hasFocus && emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                    emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);
                }
            }
        });

		mSendButton = (ImageButton) view.findViewById(R.id.message_write_send);
		mSendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addMessage();
			}
		});

		// setup list view
        ListView list = (ListView) view.findViewById(R.id.dynamic_list);
        list.setStackFromBottom(true);
        // NORMAL scrolls to new items only when the last item is already visible. The queued list
        // below always scrolls.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		initEmojiViews(container);

		emojiButton = (ImageButton) view.findViewById(R.id.message_write_emoji);
		emojiButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// emojiPopup is created in initEmojiViews before this listener can fire. The icon
				// shows the keyboard while the popup is open.
				if (emojiPopup.isShowing()) {
					emojiPopup.dismiss();
					emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);
				} else {
					showEmojiKeyboard();
					emojiButton.setImageResource(R.drawable.ic_action_keyboard);
				}
			}
		});

        sendingMessagesList = (ListView)view.findViewById(R.id.message_sending_list);
        sendingMessagesList.setStackFromBottom(true);
        sendingMessagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        imagePreviewFrame = view.findViewById(R.id.message_image_preview_frame);
        imagePreviewFrame.setVisibility(View.GONE);

        imagePreview = (ImageView)view.findViewById(R.id.message_image_preview);
        ImageButton imagePreviewClear = (ImageButton)view.findViewById(R.id.message_image_preview_clear);
        imagePreviewClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideImagePreview();
			}
		});

		return view;
	}

	private void showEmojiKeyboard() {
		emojiPopup.showAtBottomPending();
		final InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(mMessageText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void initEmojiViews(ViewGroup container) {
		// Stays 0 when no client info is loaded yet.
		int ratedPics = 0;
		ClientInfo clientInfo = getMainActivity().getClientInfo();
		if (clientInfo != null) {
			ratedPics = clientInfo.getProfile().getRatingCountTotal();
		}

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Color index persisted under the same key that the color listener writes. Defaults to
		// index 0.
		int selectedColor = settings.getInt("prefs_selected_color", 0);
		mMessageText.setTextColorByIndex(selectedColor);

		emojiPopup = new EmojiconsPopup(container, getActivity(), selectedColor, ratedPics);
		emojiPopup.setSizeForSoftKeyboard();

		// Listen for emoji clicks
		emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				Editable mEditable = mMessageText.getText();

				int start = mMessageText.getSelectionStart();
				// Inserts at the cursor. A selected range is not replaced.
				mEditable.insert(start, emojicon.getEmoji());
			}
		});

		emojiPopup.setOnColorClickedListener(new ColorGridView.OnColorClickedListener() {
			@Override
			public void onColorClicked(int colorForText, int colorId) {
				mMessageText.setTextColorByIndex(colorId);
				emojiPopup.dismiss();
				emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);

				// save last used color
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AbstractMessageFragment.this.getActivity());
				settings.edit().putInt("prefs_selected_color", colorId).commit();
			}
		});

		// Listen for backspace clicks in the emoji popup
		emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// A synthetic DEL key lets the EditText delete exactly as the soft keyboard would.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
						KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				mMessageText.dispatchKeyEvent(event);
			}
		});

		emojiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
			}

			@Override
			public void onKeyboardClose() {
				if (emojiPopup.isShowing()) {
					emojiPopup.dismiss();
					emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);
				}
			}
		});
	}

    /**
     * Drops the bitmap references and gives the text input back.
     */
    private void hideImagePreview() {
		imagePreview.setImageBitmap(null);
        if (currentChatImage != null) {
            currentChatImage.setPicture(null);
            currentChatImage = null;
        }
        imagePreviewFrame.setVisibility(View.GONE);
		mMessageText.setVisibility(View.VISIBLE);
		emojiButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Full initialisation of list view after UI is created.
	 *
	 * @param view
	 *            View
	 * @param savedInstanceState
	 *            Bundle
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// display keyboard
		mMessageText.requestFocus();

		// enable loading items on endless scrolling
		addEndlessScrollListener();

		float scale = getActivity().getResources().getDisplayMetrics().density;
		// Converts 8 dp to pixels, rounded to the nearest pixel. At density 2.0 this gives (int)
		// 16.5 = 16.
		final int dividerHeight = (int) (8 * scale + 0.5f);

		// set divider with value in dip between messages
		getList().setDividerHeight(dividerHeight);

        sendingMessagesAdapter = new SendingMessagesAdapter(getActivity(), sendingMessages);
        sendingMessagesList.setAdapter(sendingMessagesAdapter);

        sendingMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a queued message takes it back. Blocked text returns to the edit field
                // for changing. Other text is sent again as a new queue entry. An image is shown
                // in the preview again. The tapped entry is then dropped.
                if (i >= 0 && i < sendingMessages.size()) {
                    SendingMessage sendingMessage = sendingMessages.get(i);
                    if (sendingMessage.getType() == SendingMessage.Type.TEXT) {
                        if (sendingMessage.getSendingStatus() == SendingMessage.SendingStatus.BLOCKED) {
                            mMessageText.setText(sendingMessage.getText());
                            mMessageText.setTextColorByIndex(sendingMessage.getColor());
                        } else {
                            sendMessage(sendingMessage.getText(), sendingMessage.getColor());
                        }
                    } else if (sendingMessage.getType() == SendingMessage.Type.IMAGE) {
                        setImagePreview(sendingMessage.getText());
                    }
                    // Removing by index is still correct after the resend above, because
                    // sendMessage only appends to the end of sendingMessages.
                    sendingMessages.remove(i);
                    sendingMessagesAdapter.notifyDataSetChanged();
                }
            }
        });
	}

	/**
	 * Open username dialog.
	 */
	@SuppressLint("InflateParams")
	public void showUsernameDialog() {
		EditProfileFragment newFragment = EditProfileFragment.newInstance();
		newFragment.setTargetFragment(this, REQUEST_SET_USERNAME);
		newFragment.show(getFragmentManager(), "usernamedialog");
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SET_USERNAME) {
            // result is same regardless of OK or Cancel button
            if (getActivity() == null) {
                return;
            }
            usernameChanged();
        }
        if (resultCode == Activity.RESULT_OK && (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
            // If ImageChooserManager is null, we must reinitialize it
            if(imageChooserManager == null){
                reinitializeImageChooser();
            }
            imageChooserManager.submit(requestCode, intent);
        }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Loads item image from media storage.
	 *
	 * @param path
	 *            String
	 */
    protected void setImagePreview(final String path) {
		try {
            // The same resized bitmap is used for the preview and for the later upload. A picture
            // that fails to load keeps the previous one.
            Bitmap picture = ImageResizer.resizeImage(path, 800);
            currentChatImage = new ChatImage();
            currentChatImage.setPicture(picture);
            currentChatImage.setFilename(path);
			imagePreview.setImageBitmap(picture);
            imagePreviewFrame.setVisibility(View.VISIBLE);
            mMessageText.setVisibility(View.GONE);
            emojiButton.setVisibility(View.GONE);
		} catch (IOException ex) {
			ex.printStackTrace();
			ACRA.getErrorReporter().handleException(ex);
            if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.addpicture_no_gallery, Toast.LENGTH_LONG).show();
            }
		}
	}

	public void usernameChanged() {
		addMessage(true);
	}


	/**
	 * Get user input text from edittext. If a username is set, add the message,
	 * if no username is found show a dialog and call this method again when
	 * input is OK.
	 */
	private void addMessage() {
		addMessage(false);
	}

	/**
	 * Get user input text from edittext. If a username is set or the parameter
	 * ignoreUsername is true, add the message, if no username is found show a
	 * dialog and call this method again when input is OK.
	 */
	private void addMessage(boolean ignoreUsername) {
        // ignoreUsername is true only when coming back from the username dialog, whether it was
        // confirmed or cancelled. This keeps the dialog from reopening in a loop, so the message
        // is sent even without a username.
        if (!ignoreUsername && !getMainActivity().hasUsername()) {
            showUsernameDialog();
            return;
        }

        // check if a picture has been taken or picked
        if (currentChatImage != null && imagePreviewFrame.getVisibility() == View.VISIBLE) {
            addMessageImage();
        } else {
            addMessageText();
        }
    }

    /**
     * Get message text from edittext and send it
     */
    private void addMessageText() {
		String text = mMessageText.getText().toString();
		// Only empty text is rejected. Whitespace passes.
		if (text.length() < 1) {
			Toast.makeText(getActivity(), R.string.message_too_short,
					Toast.LENGTH_SHORT).show();
			return;
		}

		int color = mMessageText.getTextColorIndex();

		// ugly but works -> close emoji kb
		if (emojiPopup != null && emojiPopup.isShowing()) {
			emojiPopup.dismiss();
			emojiButton.setImageResource(R.drawable.ic_action_editor_insert_emoticon);
		}

        sendMessage(text, color);

		// The field is cleared even if no request was created.
		mMessageText.setText("");
	}

    /**
     * Send message image
     */
    private void addMessageImage() {
        // sendImage reads currentChatImage, and hideImagePreview nulls it, so this order must be
        // kept.
        sendImage(currentChatImage);
        hideImagePreview();
	}

    private void sendMessage(String text, int color) {
        BaseWebserviceRequest request = createAddMessageRequest(text, color);
        // A null request means nothing was sent, so nothing is queued.
        if (request != null) {
            UUID uuid = request.send();
            SendingMessage sendingMessage = new SendingMessage(text, uuid, SendingMessage.Type.TEXT, color);
            sendingMessages.add(sendingMessage);
            sendingMessagesAdapter.notifyDataSetChanged();
        }
    }

    private void sendImage(ChatImage image) {
        BaseWebserviceRequest request = createUploadImageRequest(image);
        if (request != null) {
            UUID uuid = request.send();
            // The queue entry stores the file path, so tapping it can reload the preview through
            // setImagePreview.
            SendingMessage sendingMessage = new SendingMessage(currentChatImage.getFilename(), uuid, SendingMessage.Type.IMAGE, 0);
            sendingMessages.add(sendingMessage);
            sendingMessagesAdapter.notifyDataSetChanged();
        }
    }

    abstract protected BaseWebserviceRequest createAddMessageRequest(String text, int color);

    abstract protected BaseWebserviceRequest createUploadImageRequest(ChatImage image);

    /**
     * Callers may run on any thread. The lookup happens here, and the change is posted to the UI
     * thread. The update is silently dropped when the UUID is unknown or the fragment is detached.
     */
    protected void setSendingMessageStatus(UUID requestUUID, final SendingMessage.SendingStatus sendingStatus) {
        final SendingMessage sendingMessage = getSendingMessage(requestUUID);
        if (sendingMessage == null) {
            return;
        }
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendingMessage.setSendingStatus(sendingStatus);
                    sendingMessagesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Linear search by request UUID. Returns null and logs a warning when no queued message
     * matches.
     */
    private SendingMessage getSendingMessage(UUID uuid) {
        for (SendingMessage sendingMessage : sendingMessages) {
            if (sendingMessage.getRequestUUID().equals(uuid)) {
                return sendingMessage;
            }
        }
        MyLog.w("getSendingMessage didn't find msg with UUID " + uuid);
        return null;
    }

    /**
     * Same threading rule as setSendingMessageStatus. An unknown UUID or a detached fragment
     * leaves the queue unchanged.
     */
    protected void removeSendingMessage(UUID uuid) {
        final SendingMessage sendingMessage = getSendingMessage(uuid);
        if (sendingMessage == null) {
            return;
        }
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendingMessages.remove(sendingMessage);
                    sendingMessagesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    protected void setMessageText(final String text) {
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMessageText.setText(text);
                }
            });
        }
    }

	protected String getMessageText() {
		return mMessageText.getText().toString();
	}

	/**
	 * Folds runs of consecutive messages that share the same non-OK status into the first message
	 * of the run, raising its grouped count instead of keeping the duplicates. An OK message never
	 * absorbs its followers. The list is changed in place. Example: statuses [OK, X, X, X] leave
	 * [OK, X], with the grouped count of that X raised twice.
	 */
	protected void condenseMessages(List<T> messages) {
		T previousItem = null;
		for (int i = 0; i < messages.size(); i++) {
            if (previousItem == null || previousItem.getStatus() == AbstractMessage.Status.OK) {
                previousItem = messages.get(i);
            } else if (previousItem.getStatus() == messages.get(i).getStatus() && previousItem.getGroupedMessagesCount() < 5) {
				// append grouped messages
				previousItem.incGroupedMessagesCount();
				messages.remove(i);
				// The removal shifted the next message into index i, so step back to check it
				// against the same previousItem.
				i--;
			} else {
				previousItem = messages.get(i);
			}
		}
	}

	/**
	 * Shows a dialog to choose camera or gallery.
	 */
	protected void addImage() {
		String[] options = {getString(R.string.option_camera), getString(R.string.option_gallery)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.camera_or_gallery)
				.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								takePhoto(); // camera
								break;
							case 1:
								selectPhoto(); // gallery
								break;
							default:
								break;
						}
					}
				});
		Dialog dialog = builder.create();

		dialog.show();
	}

    /**
     * Creates instance of ImageChooserManager to take picture from camera
     */
    private void takePhoto() {
        // The type is stored before choose() so it is saved with the instance state if the
        // activity is destroyed while the chooser is open.
        imageChooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, false);
        imageChooserManager.setImageChooserListener(this);
        try {
            // The returned path is kept so reinitializeImageChooser can resume the same request.
            imageChooserFilePath = imageChooserManager.choose();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            MyLog.w("ImageChooserManager failed (takePhoto)");
            e.printStackTrace();
        }
    }

    /**
     * Creates instance of ImageChooserManager to select picture from gallery
     */
    private void selectPhoto() {
        imageChooserType = ChooserType.REQUEST_PICK_PICTURE;
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE, false);
        imageChooserManager.setImageChooserListener(this);
        try {
            imageChooserFilePath = imageChooserManager.choose();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            MyLog.w("ImageChooserManager failed (selectPhoto)");
            e.printStackTrace();
        }
    }


    /**
     * Reinitialize the image chooser manager from the saved chooser type and file path
     */
    private void reinitializeImageChooser(){
        imageChooserManager = new ImageChooserManager(this, imageChooserType, false);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(imageChooserFilePath);
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    // fine, show preview
                    setImagePreview(image.getFilePathOriginal());
                } else {
                    MyLog.w("onImageChosen: Image is null");
                }
            }
        });
    }

    @Override
    public void onError(final String reason) {
        // A null path is written as "null" in the error report.
        final String filePath = imageChooserFilePath == null ? "null" : imageChooserFilePath;
        // Log a little bit more info
        ACRA.getErrorReporter().handleException(new Exception("ImageChooser error: " + reason + " // filePath: " + filePath));
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), String.format(getResources().getString(R.string.addpicture_bad_gallery), reason), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        outState.putInt("chooser_type", imageChooserType);
        outState.putString("media_path", imageChooserFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
	 * Start delayed refresh when visible.
	 */
	@Override
	public void onStart() {
		scheduleSlowRefresh();
		super.onStart();
	}

	/**
	 * Stop pending refreshes when invisible.
	 */
	@Override
	public void onStop() {
		stopRefreshSchedule();
		super.onStop();
	}

	/**
	 * Must stay paired with the registration in onResume. Unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	@Override
	public void onPause() {
		// unregister broadcast receiver
		getActivity().getApplicationContext()
				.unregisterReceiver(broadcastReceiver);
		super.onPause();
	}

	/**
	 * The receiver is registered only while resumed. The permission argument limits senders to
	 * holders of the GCM send permission.
	 */
	@Override
	public void onResume() {
		// register broadcast receiver for messages
		final IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		// set priority to receive messages before lower priority receivers; above the chat
		// overview's 10, which may stay resumed below an opened chat and aborts every chatref
		intentFilter.setPriority(11);
		// The priority matters because this is an ordered broadcast: MessageBroadcastReceiver can
		// abort it before lower-priority receivers get it.
		getActivity().getApplicationContext().registerReceiver(
				broadcastReceiver, intentFilter,
				"com.google.android.c2dm.permission.SEND", null);

		// let fragment load messages immediately
		loadNewerItems();

		// refocus the text field on Android versions before 3.0
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mMessageText.clearFocus();
			mMessageText.requestFocus();
		}

		super.onResume();
	}

	/**
	 * Schedule slow automatic refresh, interval depends on availability of GCM.
	 */
	protected void scheduleSlowRefresh() {
		if (isAttached()) {
			if (getMainActivity().hasGcm()) {
				// 120000 ms is 2 minutes when push messages are available. 15000 ms is 15 seconds
				// without them.
				scheduleRefresh(120000);
				MyLog.d("Scheduled slow message refresh");
			} else {
				// fall back always when GCM is not available
				scheduleRefresh(15000);
				MyLog.d("Scheduled frequemt message refresh (no gcm)");
			}
		}
	}

	/**
	 * Delays automatic refreshing of the message list.
	 */
	private void scheduleRefresh(int time) {
		// stop all pending refreshes
		stopRefreshSchedule();
		// create runnable to refresh list
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				// load newer messages
				loadNewerItems();
			}
		};
		// start new refresh schedule
		refreshHandler.postDelayed(refreshRunnable, time);
	}

	/**
	 * Stop all pending automatic updates.
	 */
	private void stopRefreshSchedule() {
		if (refreshRunnable != null) {
			// removeCallbacks matches by identity, so the same runnable instance that was posted
			// must be passed here.
			refreshHandler.removeCallbacks(refreshRunnable);
			refreshRunnable = null;
		}
	}

	/**
	 * Called when a new message is received via broadcast. If it returns
	 * true, the broadcast is aborted.
	 */
	abstract protected boolean broadcastReceived(Bundle extras);

	@Override
	protected T getOldestItem() {
		// listItems is ordered oldest first and newest last. An empty or null list yields null.
		if (listItems == null || listItems.size() == 0)
			return null;
		// get first item in list
		return listItems.get(0);
	}

	@Override
	protected T getNewestItem() {
		if (listItems == null || listItems.size() == 0)
			return null;
		// get last item in list
		return listItems.get(listItems.size() - 1);
	}

	@Override
	public void addOlderItems(List<T> items) {
		// load messages before the oldest message
		prependItems(items);
	}

	@Override
	public void addNewerItems(List<T> items, boolean skippedItems) {
		// load messages after the newest message
        if (skippedItems) {
            // The empty id marks the placeholder for skipped messages. It is placed before the new
            // batch so it sits between the old and new items.
            T skippedMessage = createSkippedMessage();
            skippedMessage.setId("");
            // add custom item as first item
            items.add(0, skippedMessage);
        }

		// append items afterwards
		appendItems(items);
	}

	abstract protected T createSkippedMessage();

	/**
	 * Broadcast receiver to get messages when this fragment is visible.
	 *
	 */
	private class MessageBroadcastReceiver extends BaseBroadcastReceiver {

        @Override
        protected void onError() {

        }

        @Override
        protected void onDeleted() {

        }

        @Override
		protected void onMessage(Context context, Bundle extras) {
			MyLog.d("Message broadcast received");
			if (getActivity() != null && extras != null) {
				// let implementation handle the message
				if (broadcastReceived(extras)) {
					abortBroadcast();
				}
			}
		}
	}

}
