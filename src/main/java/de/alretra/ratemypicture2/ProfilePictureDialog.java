/*
 * Lets the user pick one picture from a grid as the profile picture. When its view is created it
 * loads pictures with LoadProfilePicturesRequest and switches a loading indicator and an empty
 * view around that request. Selecting a cell enables Save. Saving sends EditProfilePictureRequest
 * with the chosen picture id and, on success, reports that id to the target fragment through
 * onActivityResult before dismissing.
 */
package de.alretra.ratemypicture2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.adapter.ProfilePictureAdapter;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.EditProfilePictureRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadProfilePicturesRequest;

import java.util.ArrayList;
import java.util.List;

public class ProfilePictureDialog extends DialogFragment {

    /**
     * Backing list of the grid, passed to the adapter; only setItems changes it, on the UI thread,
     * and then calls notifyDataSetChanged.
     */
    protected final List<Picture> listItems = new ArrayList<>();
    private GridView pictureList;
    private ProfilePictureAdapter listAdapter;
    private View progress;
    private TextView save;
    private View loadingIndicator;
    private View empty;

    /**
     * Intent extra that carries the saved picture's id to the target fragment.
     */
    public static final String EXTRA_PICTURE_ID = "picture_id";

    /**
     * Creates the dialog without arguments. A target fragment must be set before a save succeeds,
     * because the success callback calls onActivityResult on it.
     */
    static ProfilePictureDialog newInstance() {
        return new ProfilePictureDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_picture_dialog, container, false);
        pictureList = (GridView) view.findViewById(R.id.profile_picture_list);
        progress = view.findViewById(R.id.profile_picture_progress);
        save = (TextView) view.findViewById(R.id.profile_picture_save);
        // The grid's own empty view; resetLoadingIndicators and setUpdateLoading also set its
        // visibility directly.
        pictureList.setEmptyView(view.findViewById(android.R.id.empty));
        loadingIndicator = view.findViewById(R.id.dynamic_list_loading);
        empty = view.findViewById(android.R.id.empty);
        // Save stays disabled until a cell is selected, and the progress bar stays hidden until a
        // save starts.
        save.setEnabled(false);
        progress.setVisibility(View.GONE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        View cancel = view.findViewById(R.id.profile_picture_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getDialog().setTitle(getResources().getString(R.string.title_choose_profile_picture));
        listAdapter = new ProfilePictureAdapter(getActivity(), listItems, pictureList,
                new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Save is enabled only while the adapter reports a selection; a position below
                // zero means none.
                save.setEnabled(listAdapter.getSelectedItemPosition() >= 0);
            }
        });
        pictureList.setAdapter(listAdapter);
        // Loading starts only after the adapter is attached, so setItems has an adapter to notify.
        updateAllItems();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing when detached, when nothing is selected, or when the entry at that position is
     * null. Otherwise it switches to the saving state and sends the picture id, and Save stays
     * disabled until the reply.
     */
    private void saveProfile() {
        if (getActivity() != null) {
            final int selectedItemPosition = listAdapter.getSelectedItemPosition();
            if (selectedItemPosition >= 0) {
                final Picture selectedPicture = listItems.get(selectedItemPosition);
                if (selectedPicture != null) {
                    setLoading(true);
                    EditProfilePictureRequest request = new EditProfilePictureRequest(getActivity(),
                            new WebserviceListener<EditProfilePictureRequest>() {
                                @Override
                                public void onWebserviceSuccess(EditProfilePictureRequest request) {
                                    if (getActivity() != null) {
                                        setLoading(false);
                                        Intent data = new Intent();
                                        data.putExtra(EXTRA_PICTURE_ID, selectedPicture.getId());
                                        // Result code 0 is passed with the picture id under
                                        // EXTRA_PICTURE_ID; the target fragment gets this call
                                        // directly, not through the activity.
                                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, data);
                                        getDialog().dismiss();
                                    }
                                }

                                @Override
                                public void onWebserviceError(EditProfilePictureRequest request, ErrorStatus status,
                                        Exception e) {
                                    if (getActivity() != null) {
                                        setLoading(false);
                                        // On failure the dialog stays open with Save enabled
                                        // again, so the same selection can be saved once more.
                                        Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            });
                    request.setPictureId(selectedPicture.getId());
                    request.send();
                }
            }
        }
    }

    /**
     * Switches Save between a disabled saving label and an enabled save label, with the progress
     * bar shown only while saving.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            progress.setVisibility(View.VISIBLE);
            save.setEnabled(false);
            save.setText(R.string.saving);
        } else {
            progress.setVisibility(View.GONE);
            save.setEnabled(true);
            save.setText(R.string.save_changes);
        }
    }

    private void updateAllItems() {
        LoadProfilePicturesRequest request = new LoadProfilePicturesRequest(getActivity(),
                new WebserviceListener<LoadProfilePicturesRequest>() {
                    @Override
                    public void onWebserviceSuccess(LoadProfilePicturesRequest request) {
                        if (getActivity() != null) {
                            setItems(request.getResultPictures());
                            resetLoadingIndicators();
                        }
                    }

                    @Override
                    public void onWebserviceError(LoadProfilePicturesRequest request, ErrorStatus status, Exception e) {
                        if (getActivity() != null) {
                            resetLoadingIndicators();
                            Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        request.send();
        // Shows the loading indicator and hides the empty view while the request is out; both
        // callbacks undo this through resetLoadingIndicators.
        setUpdateLoading();
    }

    /**
     * Hides the loading indicator and shows the empty view when no items are held. After a
     * success, the check sees the new items only if setItems has already applied them;
     * runOnUiThread does that at once when called on the UI thread.
     */
    private void resetLoadingIndicators() {
        loadingIndicator.setVisibility(View.GONE);
        // A failed or empty load leaves no items: the hidden empty view comes back.
        if (listItems.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
        }
    }

    private void setUpdateLoading() {
        // Resetting first and then hiding the empty view leaves only the loading indicator
        // visible.
        resetLoadingIndicators();
        loadingIndicator.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
    }

    /**
     * Replaces the whole list with the new pictures; a null result or a detached dialog keeps the
     * current items. The change runs on the UI thread because the adapter and grid must be updated
     * there.
     */
    private void setItems(final List<Picture> items) {
        if (getActivity() != null && items != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listItems.clear();
                    listItems.addAll(items);
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

}
