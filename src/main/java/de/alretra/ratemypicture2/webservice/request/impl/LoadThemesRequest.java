/*
 * Loads the theme list by posting to load_themes.php with no parameters of its own, and converts
 * the inherited result's theme entries into Theme containers through Theme.getThemeList.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Theme;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadThemesRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_themes.php";


    public LoadThemesRequest(Context context, WebserviceListener<LoadThemesRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        return postRequest(REMOTE_FILE_NAME);
    }

    /**
     * Performs no request itself and only maps what the result already holds.
     */
    public List<Theme> getResultThemes() {

        return Theme.getThemeList(result.getThemeList());
    }
}
