/*
 * A static store that keeps objects as JSON strings in a SimpleDiskCache under the app's files
 * directory, keyed by string. init must run before any other method, because all of them use the
 * static cache field it sets. Each list getter uses a TypeToken so Gson knows the element type;
 * passing a plain Class for a list would lose it.
 */
package de.alretra.ratemypicture2.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Rating;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Reservoir {
    /**
     * There is one cache for the whole process, and each call to init replaces it.
     */
    private static SimpleDiskCache cache;

    /**
     * Only init is synchronized. The reads and writes below are not.
     */
    public static synchronized void init(Context context, long size) throws Exception {
        cache = SimpleDiskCache.open(context.getFilesDir(), 1, size);
    }

    public static boolean contains(String key) throws Exception {
        return cache.contains(key);
    }

    public static void put(String key, Object object) throws Exception {
        MyLog.d("Reservoir put: " + key);
        Gson gson = new Gson();
        String jsonObject = gson.toJson(object);
        // The object is stored as Gson's JSON text, so only fields Gson serializes survive a round
        // trip.
        cache.put(key, jsonObject);
    }

    public static <T> T get(String key, Class<T> classOfT) throws Exception {
        String jsonObject = cache.getString(key).getString();
        Gson gson = new Gson();
        // Gson rebuilds an instance of classOfT from the stored text. A generic class such as List
        // would come back without its element type, so the typed getters below are used for lists.
        T result = gson.fromJson(jsonObject, classOfT);
        return result;
    }

    public static List<Picture> getPictureList(String key) throws Exception {
        String jsonObject = cache.getString(key).getString();
        Gson gson = new Gson();
        // The anonymous subclass captures ArrayList<Picture> as a full generic Type at runtime.
        // The getters below do the same for their own element types.
        Type listType = new TypeToken<ArrayList<Picture>>() {}.getType();
        List<Picture> result = gson.fromJson(jsonObject, listType);
        return result;
    }

    public static List<ChatMessage> getChatMessageList(String key) throws Exception {
        String jsonObject = cache.getString(key).getString();
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<ChatMessage>>() {}.getType();
        List<ChatMessage> result = gson.fromJson(jsonObject, listType);
        return result;
    }

    public static List<Chat> getChatList(String key) throws Exception {
        String jsonObject = cache.getString(key).getString();
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Chat>>() {}.getType();
        List<Chat> result = gson.fromJson(jsonObject, listType);
        return result;
    }

    public static List<Rating> getRatingList(String key) throws Exception {
        String jsonObject = cache.getString(key).getString();
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Rating>>() {}.getType();
        List<Rating> result = gson.fromJson(jsonObject, listType);
        return result;
    }

    public static void delete(String key) throws Exception {
        cache.delete(key);
    }
}
