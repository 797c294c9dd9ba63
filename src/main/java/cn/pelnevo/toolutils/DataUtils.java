/*
 * Saves and reads login and profile fields (username, password, company name and id, province,
 * city, user id) in one private SharedPreferences file named by NAME, with each getter returning a
 * fixed default when its key is absent. Separately, it keeps a list of entries per book id in a
 * second file whose name is the in-memory user id. That list is joined with '#' on save and split
 * on read. Profile writes use apply(), which returns before the disk write finishes; the per-book
 * list uses commit(), which waits for it.
 */
package cn.pelnevo.toolutils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;

public class DataUtils {

    /**
     * Name of the file holding the profile keys below; clear() empties this file only.
     */
    private static final String NAME = "PUBLISH";

    private static final String USERNAME = "USERNAME";

    private static final String PASSWORD = "PASSWORD";

    private static final String COMPANY_NAME = "COMPANY_NAME";

    private static final String COMPANY_ID = "COMPANY_ID";

    private static final String PROVINCE = "PROVINCE";

    private static final String CITY = "CITY";

    private static final String USER_ID = "USER_ID";

    public DataUtils() {

    }

    public static void setUsername(Context context, String username) {
        getSharedPreferences(context).edit().putString(USERNAME, username).apply();
    }

    public static String getUsername(Context context) {
        return getSharedPreferences(context).getString(USERNAME, "");
    }

    public static void setPassword(Context context, String password) {
        getSharedPreferences(context).edit().putString(PASSWORD, password).apply();
    }

    public static String getPassword(Context context) {
        return getSharedPreferences(context).getString(PASSWORD, "");
    }

    public static void setCompanyName(Context context, String companyName) {
        getSharedPreferences(context).edit().putString(COMPANY_NAME, companyName).apply();
    }

    public static String getCompanyName(Context context) {
        return getSharedPreferences(context).getString(COMPANY_NAME, "");
    }

    public static void setCompanyId(Context context, int companyId) {
        getSharedPreferences(context).edit().putInt(COMPANY_ID, companyId).apply();
    }

    /**
     * Returns 2 when no company id has been stored.
     */
    public static int getCompanyId(Context context) {
        return getSharedPreferences(context).getInt(COMPANY_ID, 2);
    }

    public static void setCity(Context context, String city) {
        getSharedPreferences(context).edit().putString(CITY, city).apply();
    }

    public static String getCity(Context context) {
        return getSharedPreferences(context).getString(CITY, "");
    }

    public static void setProvince(Context context, String province) {
        getSharedPreferences(context).edit().putString(PROVINCE, province).apply();
    }

    public static String getProvince(Context context) {
        return getSharedPreferences(context).getString(PROVINCE, "");
    }

    public static void setUserId(Context context, String userId) {
        getSharedPreferences(context).edit().putString(USER_ID, userId).apply();
    }

    /**
     * Returns "0" rather than an empty string when no user id has been stored.
     */
    public static String getUserId(Context context) {
        return getSharedPreferences(context).getString(USER_ID, "0");
    }

    /**
     * Removes every profile key; the per-book lists, kept in the file named after the user id, are
     * left as they are.
     */
    public static void clear(Context context) {
        getSharedPreferences(context).edit().clear().apply();
    }

    /**
     * Every profile getter and setter goes through here, so they all share the one private file
     * named NAME.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * @param bookId  获取的期刊ID
     * @param context 上下文
     * @Description 读取#型#号+期刊编号保存的期刊列表
     */
    public static String[] getReadRecordByUserId(String bookId, Context context) {
        // The file name is the in-memory user id turned into a string, so lists are kept apart per
        // user id, and the id current at call time decides which file is read.
        SharedPreferences sp = context.getSharedPreferences(GlobalDataCacheForMemorySingleton.INSTANCE.getUserId() + "", context.MODE_PRIVATE);
        String regularEx = "#";
        String str = sp.getString(bookId, "");
        // split drops trailing empty strings, so a stored "12#15#" gives ["12","15"]; a missing
        // key gives "", which yields a one-element array holding an empty string.
        return str.split(regularEx);
    }

    /**
     * @param values  保存的期刊列表
     * @param bookId  保存的期刊ID
     * @param context 上下文
     * @Description 保存#型#号+期刊编号保存的期刊列表
     */
    public static void setReadRecordByUserId(String bookId, String[] values, Context context) {
        SharedPreferences sp = context.getSharedPreferences(GlobalDataCacheForMemorySingleton.INSTANCE.getUserId() + "", context.MODE_PRIVATE);
        String regularEx = "#";
        String str = "";
        // A null or empty array writes nothing, leaving any earlier list for this book in place.
        if (values != null && values.length > 0) {
            for (String value : values) {
                // Each entry is followed by '#', so ["12","15"] is stored as "12#15#"; an entry
                // that itself holds '#' reads back as several entries.
                str += value;
                str += regularEx;
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(bookId, str);
            editor.commit();
        }
    }


}
