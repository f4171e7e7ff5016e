/*
 * Wraps one SharedPreferences file, opened by init, behind typed getters that fall back to false,
 * 0 or an empty string, and setters that each write a single key asynchronously; lists round-trip
 * through one joined string.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import man.appworld.AppHelper;

/**
 * Typed access to the current source's preferences file (AppHelper.DEFAULT_PREFS_NAME). String
 * lists are stored joined with "‚‗‚", the separator Root, RootTV and mergeStringList read.
 */
public class PrefsHelper {
    /**
     * An element containing this sequence is split into several elements when read back.
     */
    public static final String LIST_SEPARATOR = "\u201a\u2017\u201a";
    private SharedPreferences preferences;

    public PrefsHelper(Context context) {
        init(context);
    }

    /**
     * Calling init again rebinds this helper to the file opened through the new context.
     */
    public void init(Context context) {
        preferences = context.getSharedPreferences(AppHelper.DEFAULT_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public ArrayList<String> getStringList(String key) {
        String value = preferences.getString(key, "");
        // An absent key and a stored empty list both read back as a new empty list, as does a list
        // holding one empty string, since it joins to "".
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(TextUtils.split(value, LIST_SEPARATOR)));
    }

    public void putStringList(String key, List<String> list) {
        // apply updates memory at once and persists in the background, so a later getter in this
        // process sees the value.
        preferences.edit().putString(key, TextUtils.join(LIST_SEPARATOR, list)).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public Map<String, ?> getAll() {
        return new HashMap<>(preferences.getAll());
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * The caller must apply or commit the returned editor, or its changes are lost.
     */
    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
