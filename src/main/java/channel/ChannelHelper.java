package channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class ChannelHelper {
    private static final String LOG_TAG = "ChannelHelper";

    /**
     * The channel that the app's manifest names as the application's meta-data "CHANNEL", or null
     * when it names none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to read the channel: " + e);
            return null;
        }
    }
}
