// Stand-in for the analytics SDK's native connector: no native library is in these sources, so it
// reports the module loaded at once.
package velverix.jni.connector;

import android.content.Context;

public class ConnectorManager {

    private static ConnectorManager instance = null;

    public static synchronized ConnectorManager getInstance(Context context, ConnectorCallback callback) {
        if (instance == null) {
            instance = new ConnectorManager();
        }
        if (callback != null) {
            callback.encryptModuleLoaded();
        }
        return instance;
    }
}
