package ua.com.gallatec.broadlinkclient.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * This class can be used to access a {@link DatabaseHelper} reference maintained by
 * the OpenHelperManager.
 */
public class DatabaseHelperManager {
    /**
     * Null until initHelper runs and again after releaseHelper.
     */
    private static DatabaseHelper helper;

    /**
     * Вернуть текущий помощник базы.
     */
    public static DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Инициализация помощника базы.
     *
     * @param context
     */
    public static DatabaseHelper initHelper(final Context context){
        // OpenHelperManager counts users of the helper, so each initHelper call should be matched
        // by one releaseHelper call.
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        return helper;
    }

    /**
     * Освобождает объект помощника с помощью OpenHelperManager.
     */
    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
        // getHelper returns null from here until initHelper is called again.
        helper = null;
    }
}
