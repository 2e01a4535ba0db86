package com.google.identitytoolkit.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for creation and modification of http urls.
 */
public class UrlBuilder {
  /**
   * Creates a UrlBuilder for the given base url
   *
   * @param baseUrl The base url to build from
   */
  public UrlBuilder(String baseUrl) {
    url = Preconditions.checkNotNull(baseUrl);
  }

  /**
   * Replaces a query parameter. If the parameter does not already exists it will be appended.
   *
   * @param key The parameter to set
   * @param value The parameter's value
   */
  public UrlBuilder replaceQueryParameter(String key, String value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);

    // The query is null only when the url has no '?' part.
    String query = Uri.parse(url).getQuery();
    if (query == null) {
      /** Simply append the parameter if no query is present */
      url = url + "?" + key + "=" + value;
    } else {
      boolean replaced = false;
      /** Put every query parameter in a list */
      List<String> parameters = new ArrayList<String>();

      for (String parameter : query.split("&")) {
        // A limit of 2 keeps any '=' inside the value. A bare "flag" yields one element and is
        // re-added unchanged.
        String[] paramSplit = parameter.split("=", 2);
        /** See if the current parameter equals the provided key */
        if (paramSplit[0].equals(key)) {
          parameters.add(key + "=" + value);
          replaced = true;
        } else {
          /** Just re-add it if not */
          parameters.add(TextUtils.join("=", paramSplit));
        }
      }

      /** Append the parameter at the end if the key was not present */
      if (!replaced) {
        parameters.add(key + "=" + value);
      }
      // The url is rebuilt from the text before the first '?' plus the rebuilt parameter list.
      url = url.split("\\?", 2)[0] + "?" + TextUtils.join("&", parameters);
    }
    return this;
  }

  @Override
  public String toString() {
    return url;
  }

  private String url;
}
