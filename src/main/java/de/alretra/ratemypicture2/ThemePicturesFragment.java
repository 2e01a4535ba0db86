/*
 * Lists the pictures of one theme and loads more as the user scrolls to the end. The theme id and
 * title come from the fragment arguments that ThemeFragment sets. The id goes into each
 * LoadThemePicturesRequest built by createUpdateRequest, and the title becomes the screen title.
 * Results reach the list through UpdateItemsListener, whose handleResult extracts the pictures
 * from the finished request.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.ThemePicturesAdapter;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadThemePicturesRequest;

import java.util.List;

public class ThemePicturesFragment extends DynamicUpdateListFragment<Picture> {

    /**
     * Argument keys the caller must set; onCreate reads the arguments without a null check, so
     * this fragment must be created with an arguments bundle.
     */
    public static final String EXTRA_THEME_ID = "theme_id";
    public static final String EXTRA_TITLE = "theme_title";

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private String themeId;
    private String themeTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeId = getArguments().getString(EXTRA_THEME_ID);
        themeTitle = getArguments().getString(EXTRA_TITLE);
    }

    @Override
    protected DynamicListAdapter<Picture> createListAdapter() {
        // The adapter shares the inherited listItems list, so items the base class adds appear in
        // this list.
        return new ThemePicturesAdapter(getActivity(), listItems);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View ret = inflater.inflate(R.layout.dynamic_list, container, false);
        return ret;
    }

    @Override
    protected void initEmptyView(TextView emptyMessage) {
        emptyMessage.setText(R.string.profile_empty);
    }

    @Override
    protected void initLoadingView(TextView loadingMessage) {
        loadingMessage.setText(R.string.profile_loading);
    }

    @Override
    void viewCreated(View view, Bundle savedInstanceState) {
        // The endless-scroll listener is what triggers loading of further pages as the user
        // reaches the end.
        addEndlessScrollListener();
    }

    @Override
    protected String getTitle() {
        return themeTitle;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added before this fragment, leaving only the empty menu.
        menu.clear();
        inflater.inflate(R.menu.empty_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public ProgressiveListWebserviceRequest createUpdateRequest() {
        UpdateItemsListener<LoadThemePicturesRequest, Picture> listener = new UpdateItemsListener<LoadThemePicturesRequest, Picture>(this) {
            @Override
            public List<Picture> handleResult(LoadThemePicturesRequest request) {
                return request.getResultPictures();
            }
        };
        LoadThemePicturesRequest req = new LoadThemePicturesRequest(getActivity(), listener);
        req.setThemeId(themeId);
        return req;
    }

}
