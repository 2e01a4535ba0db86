/*
 * The navigation drawer header: a background image, the user's profile picture and name, plus
 * search and settings buttons, inflated from drawer_header. Clicks on the background and both
 * buttons go through one handler, which passes the clicked view's id to the
 * HeaderItemClickListener. updateView fills the views from ClientInfo. It runs once during init,
 * when no ClientInfo is set yet, and again on each setClientInfo.
 */
package de.alretra.ratemypicture2.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.utils.LazyImageHelper;

public class HeaderDrawerItem extends FrameLayout {

    private ClientInfo clientInfo;
    private ImageView background;
    private ImageView profile;
    private TextView usernameView;
    private HeaderItemClickListener clickListener;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    public HeaderDrawerItem(Context context) {
        super(context);
        init();
    }

    public HeaderDrawerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public HeaderDrawerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        RelativeLayout v = (RelativeLayout) inflate(getContext(), R.layout.drawer_header, null);

        background = (ImageView) v.findViewById(R.id.drawer_header_background);
        profile = (ImageView) v.findViewById(R.id.drawer_header_profile);
        usernameView = (TextView) v.findViewById(R.id.drawer_header_username);

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding the view id lets one listener tell the background, search and
                // settings views apart. Clicks made before a listener is set are dropped.
                if (v != null && clickListener != null)
                    clickListener.onItemClick(v.getId());
            }
        };

        background.setOnClickListener(onClickListener);
        v.findViewById(R.id.drawer_toolbar_search).setOnClickListener(onClickListener);
        v.findViewById(R.id.drawer_toolbar_settings).setOnClickListener(onClickListener);

        addView(v);

        // clientInfo is still null here, so the placeholder images and the app name are shown.
        updateView();
    }

    public void updateView() {
        String profileId = null;
        String username = null;
        if (clientInfo != null) {
            profileId = clientInfo.getProfile().getProfilePictureId();
            username = clientInfo.getProfile().getUsername();
        }

        // A null or empty profile picture id falls back to the bundled placeholder images.
        if (profileId == null || profileId.equals("")) {
            background.setImageResource(R.drawable.drawer_header);
            profile.setImageResource(R.drawable.drawer_profile);
        } else {
            background.setImageResource(R.drawable.drawer_header);
            String pictureUri = LazyImageHelper.getSmallImageUri(profileId);
            // The profile picture is loaded by the shared ImageLoader from the small-image URI
            // built from the id. The background always stays the default drawable.
            imageLoader.displayImage(pictureUri, profile);
        }

        // Without a username the app name is shown instead.
        if (username == null || username.equals("")) {
            usernameView.setText(R.string.app_name);
        } else {
            usernameView.setText(username);
        }
    }

    /**
     * Setting the info refreshes the views immediately. Passing null restores the placeholders.
     */
    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        updateView();
    }

    public void setOnItemClickListener(HeaderItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Receives the id of the clicked view, for example R.id.drawer_toolbar_settings.
     */
    public interface HeaderItemClickListener {
        public void onItemClick(int id);
    }
}
