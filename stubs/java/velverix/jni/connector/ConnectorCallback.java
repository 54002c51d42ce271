// Callback of the native connector stand-in (see ConnectorManager).
package velverix.jni.connector;

public interface ConnectorCallback {

    void encryptModuleLoaded();
}
