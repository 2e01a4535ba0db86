/*
 * Shows the current and the previous weekly theme, each with a title and up to four thumbnails.
 * From here the user can open a theme's full list, a single picture, or the add-picture screen in
 * theme-week mode. onViewCreated first draws whatever themes the fields already hold, then
 * requests the theme list; on success element 0 becomes the current theme and element 1 the last
 * one, and both sections are redrawn. The loading and failure views swap while a request runs, and
 * tapping the failure view retries. saveData and restoreData keep the two themes in Reservoir
 * under fixed keys.
 */
package de.alretra.ratemypicture2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Theme;
import de.alretra.ratemypicture2.utils.LazyImageHelper;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.Reservoir;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.LoadThemesRequest;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

public class ThemeFragment extends BaseFragment {
    private View loading;
    private View loadingFailed;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Null until a load succeeds or restoreData fills them; a null theme draws as an empty
     * section.
     */
    private Theme currentTheme;
    private Theme lastTheme;
    /**
     * One holder per section lets updateTheme draw either section with the same code.
     */
    private ThemeViews currentThemeViews = new ThemeViews();
    private ThemeViews lastThemeViews = new ThemeViews();

    private static final String STATE_CURRENT_THEME = "current_theme";
    private static final String STATE_LAST_THEME = "last_theme";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.theme_frament, container, false);
        loading = ret.findViewById(R.id.theme_loading);
        loadingFailed = ret.findViewById(R.id.theme_loading_failed);
        // The failure view doubles as a retry button.
        loadingFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadThemes();
            }
        });
        currentThemeViews.pic1 = (ImageView) ret.findViewById(R.id.theme_this_week_pics_1);
        currentThemeViews.pic2 = (ImageView) ret.findViewById(R.id.theme_this_week_pics_2);
        currentThemeViews.pic3 = (ImageView) ret.findViewById(R.id.theme_this_week_pics_3);
        currentThemeViews.pic4 = (ImageView) ret.findViewById(R.id.theme_this_week_pics_4);
        currentThemeViews.title = (EmojiconTextView) ret.findViewById(R.id.theme_this_week_title);
        currentThemeViews.viewMore = (ImageButton) ret.findViewById(R.id.theme_this_week_pics_more);
        currentThemeViews.container = ret.findViewById(R.id.theme_this_week_pics);
        currentThemeViews.noPics = ret.findViewById(R.id.theme_this_week_no_pics);
        lastThemeViews.pic1 = (ImageView) ret.findViewById(R.id.theme_last_week_pics_1);
        lastThemeViews.pic2 = (ImageView) ret.findViewById(R.id.theme_last_week_pics_2);
        lastThemeViews.pic3 = (ImageView) ret.findViewById(R.id.theme_last_week_pics_3);
        lastThemeViews.pic4 = (ImageView) ret.findViewById(R.id.theme_last_week_pics_4);
        lastThemeViews.title = (EmojiconTextView) ret.findViewById(R.id.theme_last_week_title);
        lastThemeViews.viewMore = (ImageButton) ret.findViewById(R.id.theme_last_week_pics_more);
        lastThemeViews.container = ret.findViewById(R.id.theme_last_week_pics);
        lastThemeViews.noPics = ret.findViewById(R.id.theme_last_week_no_pics);
        View buttonUpload =ret.findViewById(R.id.theme_add_own);
        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Fragment addPicFragment = new AddPictureFragment();
                    Bundle args = new Bundle();
                    // The flag tells AddPictureFragment that the upload is for the theme week.
                    args.putBoolean(AddPictureFragment.EXTRA_THEME_WEEK, true);
                    addPicFragment.setArguments(args);
                    ((MainActivity)getActivity()).navigateToDetailFragment(addPicFragment);
                }
            }
        });
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Drawing first shows any restored themes at once; this needs the views that onCreateView
        // has bound.
        updateThemes();
        loadThemes();
        super.onViewCreated(view, savedInstanceState);
    }



    @Override
    protected String getTitle() {
        return getString(R.string.title_theme);
    }

    private void loadThemes() {
        // Both callbacks check isAttached because the response can arrive after the fragment has
        // been detached, when its views and resources must not be touched.
        WebserviceListener<LoadThemesRequest> listener = new WebserviceListener<LoadThemesRequest>() {
            @Override
            public void onWebserviceSuccess(LoadThemesRequest request) {
                if (isAttached()) {
                    List<Theme> themes = request.getResultThemes();
                    // With a list of one theme only currentTheme is replaced, and lastTheme keeps
                    // whatever it held before.
                    if (themes.size() > 1) {
                        lastTheme = themes.get(1);
                    }
                    if (themes.size() > 0) {
                        currentTheme = themes.get(0);
                        loading.setVisibility(View.GONE);
                        updateThemes();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        loading.setVisibility(View.GONE);
                        loadingFailed.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onWebserviceError(LoadThemesRequest request, WebserviceListener.ErrorStatus returnStatus, Exception error) {
                if (isAttached()) {
                    loading.setVisibility(View.GONE);
                    loadingFailed.setVisibility(View.VISIBLE);
                }
            }
        };
        LoadThemesRequest req = new LoadThemesRequest(getActivity(), listener);
        req.send();
        // The loading view is shown and any earlier failure view hidden each time a request goes
        // out, including retries.
        loading.setVisibility(View.VISIBLE);
        loadingFailed.setVisibility(View.GONE);
    }


    private void updateThemes() {
        updateTheme(currentTheme, currentThemeViews);
        updateTheme(lastTheme, lastThemeViews);
    }

    /**
     * A null theme gets a blank title and the no-pictures view, and returns before the thumbnails
     * and click listeners are touched. A theme with zero pictures still shows its title and its
     * view-more action.
     */
    private void updateTheme(final Theme theme, ThemeViews views) {
        if (theme == null) {
            views.title.setText("");
            views.container.setVisibility(View.GONE);
            views.noPics.setVisibility(View.VISIBLE);
            return;
        }
        if (theme.getPictures().size() == 0) {
            views.container.setVisibility(View.GONE);
            views.noPics.setVisibility(View.VISIBLE);
        } else {
            views.container.setVisibility(View.VISIBLE);
            views.noPics.setVisibility(View.GONE);
        }
        views.title.setText(theme.getTitle());
        setPicture(theme.getPictures(), 0, views.pic1);
        setPicture(theme.getPictures(), 1, views.pic2);
        setPicture(theme.getPictures(), 2, views.pic3);
        setPicture(theme.getPictures(), 3, views.pic4);
        // The listener captures this theme, so each redraw replaces it with one for the latest
        // data.
        View.OnClickListener onViewMore = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment picsFragment = new ThemePicturesFragment();
                Bundle args = new Bundle();
                args.putString(ThemePicturesFragment.EXTRA_THEME_ID, theme.getId());
                args.putString(ThemePicturesFragment.EXTRA_TITLE, theme.getTitle());
                picsFragment.setArguments(args);
                getMainActivity().navigateToDetailFragment(picsFragment);
            }
        };
        views.viewMore.setOnClickListener(onViewMore);
        views.title.setOnClickListener(onViewMore);
    }

    /**
     * A position beyond the list hides its slot; with two pictures, the third and fourth
     * thumbnails are gone.
     */
    private void setPicture(List<Picture> pictures, int pos, ImageView imageView) {
        if (pictures.size() <= pos) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // The old image is cleared so the slot does not show a previous picture while the new
            // one loads.
            imageView.setImageDrawable(null);
            String imageUri = LazyImageHelper.getSmallImageUri(pictures.get(pos).getId());
            // No options are passed, so the defaults from RmpApplication apply, including the
            // placeholder on failure.
            imageLoader.displayImage(imageUri, imageView);
            final String pictureId = pictures.get(pos).getId();
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PictureDialog.class);
                    intent.putExtra(PictureDialog.EXTRA_PICTURE_ID, pictureId);
                    getActivity().startActivity(intent);
                }
            });
        }

    }

    @Override
    protected void saveData() throws Exception {
        MyLog.d("Saving state");
        Reservoir.put(STATE_CURRENT_THEME, currentTheme);
        Reservoir.put(STATE_LAST_THEME, lastTheme);
    }

    @Override
    protected void restoreData() throws Exception {
        currentTheme = Reservoir.get(STATE_CURRENT_THEME, Theme.class);
        lastTheme = Reservoir.get(STATE_LAST_THEME, Theme.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.empty_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Holds the views of one section; the fields are bound in onCreateView and must be set before
     * updateTheme runs.
     */
    private class ThemeViews {
        public ImageView pic1;
        public ImageView pic2;
        public ImageView pic3;
        public ImageView pic4;
        public EmojiconTextView title;
        public View container;
        public View noPics;
        public ImageButton viewMore;
    }



}
