package velverix.activitysdk;

import android.content.Context;

import velverix.context.utility.PrefsHelper;

/**
 * The stored identity values and custom variables that the SDK's requests carry.
 */
public class ContextSdk {

    public static String getChildId(Context context) {
        return PrefsHelper.getString("childAppId", context);
    }

    public static String getAlias(Context context) {
        return PrefsHelper.getString("userAlias", context);
    }

    /**
     * The stored value, or "" when the variable was never set.
     */
    public static Object getCustomVariable(String name, Context context) {
        return PrefsHelper.getString("customvar_" + name, context);
    }

    public static void setCustomVariable(String name, String value, Context context) {
        PrefsHelper.putString("customvar_" + name, value, context);
    }
}
