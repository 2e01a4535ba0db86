/*
 * Shows the comment thread of one picture, whose id comes from the fragment arguments, on top of
 * the shared message-list behaviour of AbstractMessageFragment. Loading runs through
 * createUpdateRequest, whose listener condenses and reverses the server's comments, records the
 * latest one in the activity's preferences and schedules a slow refresh. Posting runs through
 * createAddMessageRequest, whose listener turns the server status into a toast and into the fate
 * of the pending sending message. A "comref" broadcast for the same picture triggers
 * loadNewerItems, and long-press actions add reporting next to the inherited delete.
 */
package de.alretra.ratemypicture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImages;

import de.alretra.ratemypicture2.adapter.CommentsAdapter;
import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.container.AbstractMessage;
import de.alretra.ratemypicture2.container.ChatImage;
import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.container.SendingMessage;
import de.alretra.ratemypicture2.utils.LatestItemTracker;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadCommentsRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ReportCommentRequest;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class CommentsFragment extends AbstractMessageFragment<Comment> {
    public static final String EXTRA_PICTURE_ID = "picture_id";
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_IS_OWN = "is_own";
    /**
     * Set from the arguments in createView; getTitle, every request and broadcastReceived read it,
     * so they rely on createView having run first.
     */
    private String pictureId;
    /**
     * When true, setLastSeenComment also updates the "di_mypictures" tracker entry.
     */
    private boolean isOwnPic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected DynamicListAdapter<Comment> createListAdapter() {
        return new CommentsAdapter(getActivity(), listItems);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.comments_fragment, container, false);

        // The arguments must carry EXTRA_PICTURE_ID, because getTitle calls equals on pictureId
        // without a null check.
        pictureId = getArguments().getString(EXTRA_PICTURE_ID);
        isOwnPic = getArguments().getBoolean(EXTRA_IS_OWN);

        final View rulesPage = view.findViewById(R.id.comments_rules_page);

        // This is the same id for which getTitle returns the public chat title, and only this id
        // can show the rules page.
        boolean isChat = "ZKdqrJyf".equals(pictureId);
        // MODE_PRIVATE opens the activity's own preference file. setLastSeenComment uses
        // the same file.
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean rulesSeen = sharedPref.getBoolean("chat_rules_seen", false);

        // The rules page stays visible until its dismiss button stores chat_rules_seen as true;
        // after that it is hidden on creation, as it always is for other pictures.
        if (!rulesSeen && isChat) {
            ((TextView) view.findViewById(R.id.comments_rules_text)).setText(Html.fromHtml(getResources().getString(R.string.comments_rules_text)));
            ((TextView) view.findViewById(R.id.comments_rules_text)).setMovementMethod(LinkMovementMethod.getInstance());

            Button dismiss = (Button) view.findViewById(R.id.comments_rules_close);
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rulesPage.setVisibility(View.GONE);
                    SharedPreferences sharedPref = CommentsFragment.this.getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putBoolean("chat_rules_seen", true);
                    // commit writes the flag synchronously to the same activity preference file
                    // that is read above.
                    sharedPrefEditor.commit();
                }
            });
        } else {
            rulesPage.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    protected void initEmptyView(TextView emptyMessage) {
        emptyMessage.setText(R.string.comments_empty);
    }

    @Override
    protected void initLoadingView(TextView loadingMessage) {
        loadingMessage.setText(R.string.comments_loading);
    }

    @Override
    protected String getTitle() {
        // Two fixed ids get their own titles, feedback and public chat, and every other picture
        // gets the generic comments title.
        return pictureId.equals("ZKVsppag") ? getString(R.string.title_feedback) :
                pictureId.equals("ZKdqrJyf") ? getString(R.string.title_public_chat) :
                getString(R.string.title_comments);
    }

    /**
     * Replaces platform autolinking on the message input with a Linkify pass that runs after every
     * edit and links only the matches that the filter below accepts.
     */
    @Override
    void viewCreated(View view, Bundle savedInstanceState) {
        /**
         * Disable Autolinking
         */
        mMessageText.setAutoLinkMask(0);

        // The filter accepts a match only if its text is exactly "@kim". For example, typing
        // "@kimberly" matches the pattern greedily as "@kimberly" and is rejected, so it stays
        // plain text.
        Linkify.MatchFilter mentionFilter = new Linkify.MatchFilter() {
            @Override
            public final boolean acceptMatch(CharSequence s, int start, int end) {
                if (end - start < 2) {
                    return false;
                }
                CharSequence m = s.subSequence(start, end);
                MyLog.d("acceptMatch: '" + m + "'");
                return m.toString().equals("@kim");
            }
        };

        final Pattern pattern = Pattern.compile("@[a-z]+");
        mMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spans are added directly to the editable after each change, so links appear
                // while the user types.
                Linkify.addLinks(s, pattern, null, mentionFilter, null);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items that were already in the menu from appearing twice next to
        // the comments menu.
        menu.clear();
        inflater.inflate(R.menu.comments_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    boolean onCreateActionMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.comments_context, menu);
        return true;
    }

    @Override
    boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean consumed = false;
        // Only reporting is handled here; delete is handled in the action-mode callback before
        // this method is called, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_report:
                // The checked position is the listItems index that the long-press handler checked
                // in single-choice mode.
                int checkedItem = getList().getCheckedItemPosition();
                Comment comment = listItems.get(checkedItem);
                reportComment(comment);
                // Finishing the mode runs cleanupAfterActionMode, which clears the selection.
                mode.finish();

                consumed = true;
                break;

            default:
                consumed = super.onActionItemClicked(mode, item);
        }
        return consumed;
    }

    @Override
    public ProgressiveListWebserviceRequest createUpdateRequest() {
        UpdateItemsListener<LoadCommentsRequest, Comment> listener = new UpdateItemsListener<LoadCommentsRequest, Comment>(this) {
            @Override
            public List<Comment> handleResult(LoadCommentsRequest request) {
                List<Comment> resultComments = request.getResultComments();
                if (resultComments != null) {
                    // The list is condensed and then reversed, so setLastSeenCommentFromList
                    // records what was the server list's first element. For example, [c3, c2, c1]
                    // becomes [c1, c2, c3], and c3 is stored.
                    condenseMessages(resultComments);
                    Collections.reverse(resultComments);
                    setLastSeenCommentFromList(resultComments);

                    // A slow refresh is scheduled after each non-null result and also on error, so
                    // polling continues; a null result schedules nothing.
                    scheduleSlowRefresh();
                }

                return resultComments;
            }

            @Override
            public void onWebserviceError(LoadCommentsRequest request, WebserviceListener.ErrorStatus errorStatus, Exception e) {
                scheduleSlowRefresh();
                super.onWebserviceError(request, errorStatus, e);
            }
        };

        LoadCommentsRequest request = new LoadCommentsRequest(getActivity(), listener);
        request.setPictureId(pictureId);
        return request;
    }


    /**
     * An empty list leaves the stored latest comment unchanged.
     */
    private void setLastSeenCommentFromList(List<Comment> resultComments) {
        if (resultComments.size() != 0) {
            Comment lastComment = resultComments.get(resultComments.size() - 1);
            setLastSeenComment(lastComment);
        }
    }

    private void setLastSeenComment(Comment lastComment) {
        // Callbacks can arrive after the fragment has detached; with no activity there is no
        // preference file, so nothing is recorded.
        if (getActivity() == null) return;
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The comment's item id and date are stored through LatestItemTracker in the activity's
        // own preferences.
        LatestItemTracker.setLatestComment(sharedPref, lastComment.getItemId(), lastComment.getDate());

        if (isOwnPic) {
            LatestItemTracker.setLatestComment(sharedPref, "di_mypictures", lastComment.getDate());
        }
    }

    @Override
    protected void deleteItem(Comment item) {
        // A server delete is sent only for comments with status OK; for any other status the
        // action-mode callback still removes the item from the list locally.
        if (item.getStatus() == AbstractMessage.Status.OK) {
            DeleteCommentRequest request = new DeleteCommentRequest(getActivity(), new StatusListener(this) {
                @Override
                public void webserviceSuccess(SimpleStatusRequest.Status requestStatus) {
                    Toast.makeText(getActivity(), R.string.comment_deleted, Toast.LENGTH_SHORT).show();
                }
            });
            request.setCommentId(item.getId());
            request.send();
        }
    }

    private void reportComment(Comment item) {
        // Same status guard as deleteItem: a comment that is not OK is not reported, although the
        // action mode is still closed.
        if (item.getStatus() == AbstractMessage.Status.OK) {
            ReportCommentRequest request = new ReportCommentRequest(getActivity(), new StatusListener(this){
                @Override
                public void webserviceSuccess(SimpleStatusRequest.Status requestStatus) {
                    Toast.makeText(getActivity(), R.string.comment_reported, Toast.LENGTH_SHORT).show();
                }
            });
            request.setCommentId(item.getId());
            request.send();
        }
    }

    @Override
    protected boolean broadcastReceived(Bundle msg) {
        // When the type is "comref", the message must contain "pictureId", since equals is called
        // on it. Returning true marks the broadcast as handled.
        if ("comref".equals(msg.getString("type")) &&
                msg.getString("pictureId").equals(pictureId)) {
            MyLog.d("GDM message received, updating comments...");
            loadNewerItems();
            return true;
        }
        return false;
    }

    @Override
    protected BaseWebserviceRequest createAddMessageRequest(final String text, final int color) {
        final WebserviceListener<AddCommentRequest> listener = new WebserviceListener<AddCommentRequest>() {
            @Override
            public void onWebserviceSuccess(AddCommentRequest req) {
                // If the fragment is detached, the whole result is dropped, including the status
                // of the pending sending message.
                if (isAttached()) {
                    int toastTextId;
                    // INPUT_TOO_SHORT has no case here, so it shows the generic error text, while
                    // the second switch marks it BLOCKED.
                    switch (req.getResultStatus()) {
                        case INPUT_BLOCKED:
                            toastTextId = R.string.add_message_badwords;
                            break;
                        case DEVICE_BLOCKED:
                            toastTextId = R.string.add_comment_blocked;
                            break;
                        case COMMENTS_DISABLED:
                            toastTextId = R.string.add_comment_comments_blocked;
                            break;
                        case INPUT_QUOTA:
                            toastTextId = R.string.add_comment_limit;
                            break;
                        case SUCCESS:
                            toastTextId = R.string.add_comment_success;
                            break;
                        default:
                            toastTextId = R.string.add_message_error;
                            break;
                    }
                    Toast.makeText(getActivity(), toastTextId, Toast.LENGTH_SHORT).show();

                    // Success and the two refusals that do not concern the text remove the pending
                    // message. Rejected text leaves it marked BLOCKED, and any other status marks
                    // it GENERIC_ERROR.
                    switch (req.getResultStatus()) {
                        case DEVICE_BLOCKED:
                        case COMMENTS_DISABLED:
                        case SUCCESS:
                            removeSendingMessage(req.getRequestId());
                            break;
                        case INPUT_BLOCKED:
                        case INPUT_TOO_SHORT:
                            setSendingMessageStatus(req.getRequestId(), SendingMessage.SendingStatus.BLOCKED);
                            break;
                        default:
                            setSendingMessageStatus(req.getRequestId(), SendingMessage.SendingStatus.GENERIC_ERROR);
                    }

                    // Comments returned with the reply go through the same condense, reverse and
                    // record steps as a normal load before being added to the list.
                    List<Comment> newComments = req.getResultComments();
                    if (newComments != null && newComments.size() != 0) {
                        condenseMessages(newComments);
                        Collections.reverse(newComments);
                        setLastSeenCommentFromList(newComments);

                        addNewerItems(newComments, false);
                    }
                }
            }

            @Override
            public void onWebserviceError(AddCommentRequest req, WebserviceListener.ErrorStatus errorStatus, Exception e) {
                // A network failure marks the pending message NETWORK_ERROR and then runs the
                // fragment's shared error handling.
                setSendingMessageStatus(req.getRequestId(), SendingMessage.SendingStatus.NETWORK_ERROR);
                CommentsFragment.this.onWebserviceError(errorStatus);
            }
        };

        AddCommentRequest request = new AddCommentRequest(getActivity(), listener);
        request.setText(text);
        request.setColor(color);
        request.setPictureId(pictureId);
        // The id of the newest item currently in the list is sent along with the text as maxId.
        String maxId = getIdOfNewestItem();
        request.setMaxId(maxId);
        return request;
    }

    @Override
    protected BaseWebserviceRequest createUploadImageRequest(ChatImage image) {
        // NoSuchMethodError is an Error, not an Exception, so callers that catch Exception do not
        // stop it.
        throw new NoSuchMethodError("Image Upload is not available for Comments");
    }

    @Override
    protected Comment createSkippedMessage() {
        return Comment.createSkippedComment();
    }

    @Override
    public void onImagesChosen(ChosenImages images) {
        // Chosen images are only logged as a warning and are not used.
        MyLog.w("onImagesChosen called - not implemented!");
    }
}
