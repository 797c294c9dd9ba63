/*
 * Reads and writes string values in one private shared-preferences file, which each call fetches
 * by name from the given context.
 */
package android.os;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values the reader keeps between runs, in one shared-preferences file.
 */
public class PrefUtils {
  private static final String PREF_NAME = "dbplayer_config";

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  public static String getString(String key, String defValue, Context context) {
    return getPrefs(context).getString(key, defValue);
  }

  public static void putString(String key, String value, Context context) {
    // apply updates the in-memory copy at once and writes to disk in the background, so a later
    // getString already sees the value.
    getPrefs(context).edit().putString(key, value).apply();
  }

  public static void remove(String key, Context context) {
    getPrefs(context).edit().remove(key).apply();
  }
}
