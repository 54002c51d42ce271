/*
 * Android Service that serves as the SDK's entry point. Static helpers start and stop it, keep the
 * SDK config in preferences, and look up the device, Android and user ids through static caches
 * backed by preferences. On each start, onStartCommand sets up logging and debug flags, then
 * loadModules waits for the native connector callback. After that, registerDevice either runs a
 * DeviceRegisterTask or calls initModules, which creates each module field that is still null.
 * Static state such as instance, appContext, the id caches and isApiServiceStopped is shared
 * between callers and background AsyncTasks. The two metadata methods send only values that
 * changed since the last copy the server accepted.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

import velverix.analytics.handler.AnalyticsHandler;
import velverix.analytics.handler.DeviceMetaDataCollector;
import velverix.analytics.handler.LegacyDeviceHandler;
import velverix.context.collector.ContextCollector;
import velverix.context.counthandler.CountHandler;
import velverix.context.storage.EventDatabase;
import velverix.context.utility.Logger;
import velverix.context.utility.PrefsHelper;
import velverix.context.voting.VotingManager;
import velverix.jni.connector.ConnectorCallback;
import velverix.jni.connector.ConnectorManager;
import velverix.logging.LogConfig;
import velverix.logging.LogFileHandler;
import velverix.logging.LogManager;
import velverix.logging.LogcatHandler;
import velverix.logging.StorageUtils;
import velverix.ruleengine.manager.RuleManager;
import velverix.ruleengine.pushmanager.PushManager;
import velverix.service.network.HttpClient;

public class Api extends Service {

    private static String TAG = "Api";
    public static boolean DEBUG = false;

    /**
     * Context used by the static helpers and modules; set by startContext, stopContext, onCreate
     * and onStartCommand, and read by registerDevice, initModules, isAllModulesIdle and the
     * metadata tasks.
     */
    private static Context appContext = null;
    /**
     * The current service object; set in onCreate and onStartCommand, built by getInstance when
     * null, and cleared at the end of stopModules.
     */
    private static Api instance = null;

    /**
     * Set false by onStartCommand and by getInstance when an instance already exists; set true by
     * stopContext, shutdownIfIdle and stopModules.
     */
    public static boolean isApiServiceStopped = true;
    /**
     * An empty string means the id is not known yet, so the getter falls through to preferences;
     * deviceIdVal is written from a background task and can read as "" until that task finishes.
     */
    public static String deviceIdVal = "";
    public static String androidIdVal = "";
    public static String userIdVal = "";
    /**
     * Last advertising lookup result; stays false until a lookup succeeds and keeps its old value
     * when a lookup throws.
     */
    private static boolean limitedTrackingValue = false;
    /**
     * Written by the device id task: true when the advertising id lookup did not throw, false
     * otherwise.
     */
    public static boolean isPlayServiceWorking = true;
    /**
     * Becomes true once a limited tracking task has finished, whether the lookup succeeded or not;
     * nothing here sets it back to false.
     */
    public static boolean isLimitedTrackingFound = false;


    /**
     * Created by initModules only while still null, so calling initModules again does not create
     * second copies; stopModules reads them through instance.
     */
    private VotingManager deviceModule = null;
    private PushManager pushManager = null;
    private RuleManager ruleEngine = null;
    private CountHandler countHandler = null;
    private AnalyticsHandler analyticsHandler = null;
    private ContextCollector contextCollector = null;

    /**
     * Static method to save SDK Config and use it when SDK starts
     */
    private static void saveSdkConfig(final SdkConfig config, final Context context) {
        try {
            // The keys written here must match the ones read back by getSdkConfigInfo and by
            // onStartCommand ("debugallowedstate"); if one write throws, the writes after it are
            // skipped and the earlier ones stay saved.
            PrefsHelper.putBoolean("analyticsallowedstate", config.getAnalyticsTrackingStateAllowed(), context);
            PrefsHelper.putBoolean("ruleallowedstate", config.getRuleEngineEventAllowedState(), context);
            PrefsHelper.putBoolean("debugallowedstate", config.getDebuggingStateAllowed(), context);
            PrefsHelper.putString("gcmsenderid", config.getGcmSenderId(), context);
        } catch (final Exception e) {
        }
    }

    /**
     * This will setup the logging for the SDK objects
     *
     * @param enableDebug also log to logcat when true
     */
    private void setupLogging(boolean enableDebug) {
        try {
            String _logFld = "";
            // The file name is a fixed prefix plus the package name plus ".txt", so each app that
            // embeds the SDK gets its own log file.
            final String _logFileName = "appicesdk_" + appContext.getPackageName() + ".txt";
            final boolean externalMemoryAvailable = StorageUtils.isExternalStorageAvailable();
            // The root is external storage when it is available, otherwise the app's private files
            // dir; a fixed subfolder is then appended under either root.
            if (externalMemoryAvailable == true) {
                _logFld = Environment.getExternalStorageDirectory().getPath()
                        + System.getProperty("file.separator");
            } else {
                _logFld = appContext.getFilesDir().getAbsolutePath()
                        + System.getProperty("file.separator");
            }
            // Log file name and folder name
            _logFld = _logFld + "appice_log_fld"
                    + System.getProperty("file.separator");
            // initialize the logger
            final LogFileHandler _fileHandler = new LogFileHandler(_logFld,
                    _logFileName);
            // Mirrors the branch above so the handler knows which storage root the folder belongs
            // to.
            if (externalMemoryAvailable == true) {
                _fileHandler.setUseInternalStorage(false);
            } else {
                _fileHandler.setUseInternalStorage(true);
            }
            // 1 * 1024 * 1024 = 1,048,576 bytes, a 1 MiB cap passed to the file handler.
            _fileHandler.setMaxSize(1 * 1024 * 1024); // Limit the log size
            final LogConfig _logger = new LogConfig();
            _logger.addFileHandler(_fileHandler);
            // Logcat output is added only in debug mode, and a failure to add it is ignored so
            // file logging still starts; onStartCommand always passes false.
            if(enableDebug == true) {
                try {
                    _logger.addConsoleHandler(new LogcatHandler("AppICE"));
                } catch (Exception e) {
                }
            }
            // Runs only after every handler has been attached to the config.
            LogManager.init(_logger, 3);
        } catch (Exception e) {
        }
    }

    // Returns the Android id, cached in preferences once read
    public static String getAndroidId(final Context context) {
        // Looks in this order: the memory cache, the "sdkAndroidId" preference, then
        // Settings.Secure.ANDROID_ID. A platform value is saved only when it is non-empty, so a
        // failed read is tried again on the next call. The result can be "" or null if every
        // source fails.
        try {
            if (androidIdVal == null || androidIdVal.length() <= 0) {
                final String _androidIdStr = PrefsHelper.getString("sdkAndroidId", context);
                if (_androidIdStr != null && _androidIdStr.length() > 0) {
                    androidIdVal = _androidIdStr;
                } else {
                    if (androidIdVal == null || androidIdVal.length() <= 0) {
                        try {
                            androidIdVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        } catch (Exception e) {
                        }
                    }
                    if (androidIdVal != null && androidIdVal.length() > 0) {
                        PrefsHelper.putString("sdkAndroidId", androidIdVal, context);
                    }
                }
            }
        } catch (Exception e) {
        }
        return androidIdVal;
    }


    /**
     * Returns the device id. If none is cached, the advertising id (or the
     * Android id as fallback) is fetched in the background and stored.
     *
     * @return The currently known device id
     */
    public static String getDeviceId(final Context context) {
        // Returns at once with whatever is cached. On a fresh install the first call returns ""
        // while a background task fetches the advertising id, caches it and saves "sdkDeviceId";
        // later calls get the cached value. Each call made before that task finishes starts
        // another task, because the cache is still empty.
        try {
            if (deviceIdVal == null || deviceIdVal.length() <= 0) {
                // A saved id is preferred over a new lookup, so the device id stays the same
                // across restarts once it has been stored.
                final String _advIdStr = PrefsHelper.getString("sdkDeviceId", context);
                if (_advIdStr != null && _advIdStr.length() > 0) {
                    deviceIdVal = _advIdStr;
                } else {
                    final AsyncTask<Void, Void, Void> _advIdTask = new AsyncTask<Void, Void, Void>() {
                        protected Void runTask(Void... params) {
                            try {
                                // getAdvertisingIdInfo blocks and may not be called on the main
                                // thread, which is why it runs inside doInBackground.
                                deviceIdVal = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                                isPlayServiceWorking = true;
                            }  catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
                                isPlayServiceWorking = false;
                            } catch (Exception e) {
                                isPlayServiceWorking = false;
                            }
                            // Falls back to ANDROID_ID when the advertising id is null, empty or
                            // threw, so the stored device id can be either kind of id.
                            if (deviceIdVal == null || deviceIdVal.length() <= 0) {
                                try {
                                    deviceIdVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                } catch (Exception e) {
                                }
                            }
                            // Saves only a non-empty id, so a failed lookup leaves nothing stored
                            // and the next call tries again.
                            if (deviceIdVal != null && deviceIdVal.length() > 0) {
                                PrefsHelper.putString("sdkDeviceId", deviceIdVal, context);
                            }
                            return null;
                        }


                        // AsyncTask calls doInBackground on a worker thread; runTask is an
                        // ordinary method of this anonymous class that holds the work.
                        protected Void doInBackground(Void... params) {
                            return runTask(params);
                        }
                    };
                    // On API 11 and later the thread pool executor lets this task run alongside
                    // other AsyncTasks instead of queuing behind them on the default serial
                    // executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        _advIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } else {
                        _advIdTask.execute(new Void[]{});
                    }
                }
            }
        } catch (Exception e) {
        }
        return deviceIdVal;
    }

    /**
     * Returns the service instance, creating and starting one if none exists
     *
     * @return The service instance
     */
    public static Api getInstance() {
        // When no instance exists, builds Api directly and runs onStartCommand on it with a null
        // intent, then sets the flag to true. When one exists, it sets the flag to false, so every
        // call changes isApiServiceStopped as a side effect.
        try {
            if (instance == null) {
                instance = new Api();
                instance.onStartCommand(null, 0, 0);
                isApiServiceStopped = true;
            } else {
                isApiServiceStopped = false;
            }
        } catch (Exception e) {
        }
        return instance;
    }


    /**
     * Starts a background lookup of the limit ad tracking state
     *
     * @return The last known limit ad tracking state
     */
    public static boolean getIsLimitedTracking(final Context context) {
        // Each call starts a new lookup and returns the value from before it, so the very first
        // call returns false. The refreshed value is seen only by a later call, after
        // isLimitedTrackingFound turns true.
        try {
            final AsyncTask<Void, Void, Void> _limitedIdTask = new AsyncTask<Void, Void, Void>() {
                protected Void runTask(Void... params) {
                    try {
                        limitedTrackingValue = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
                    }  catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
                    } catch (Exception e) {
                    }
                    // Set after both catches, so it means a lookup finished, not that it
                    // succeeded.
                    isLimitedTrackingFound = true;
                    return null;
                }
                protected Void doInBackground(Void... params) {
                    return runTask(params);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                _limitedIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                _limitedIdTask.execute(new Void[]{});
            }
        } catch (final Exception e) {
        }
        return limitedTrackingValue;
    }

    /**
     * This method is used to get the saved SDK config
     */
    public static SdkConfig getSdkConfigInfo(final Context context) {
        // Always returns a new SdkConfig. If a read throws, the setters after it are skipped and
        // those fields keep SdkConfig's defaults.
        final SdkConfig sdkConfig = new SdkConfig();
        try {
            sdkConfig.setAnalyticsTrackingAllowedState(PrefsHelper.getBoolean("analyticsallowedstate", context));
            sdkConfig.setRuleEngineEventStateAllowed(PrefsHelper.getBoolean("ruleallowedstate", context));
            sdkConfig.setDebuggingStateAllowed(PrefsHelper.getBoolean("debugallowedstate", context));
            sdkConfig.setGcmSenderId(PrefsHelper.getString("gcmsenderid", context));
        } catch (final Exception e) {
        }
        return sdkConfig;
    }

    /**
     * Reads only the memory cache and the "deviceServerUserId" preference, which this class never
     * writes. When the preference is missing the cache stays "", so the preference is read again
     * on every call until it is set.
     */
    public static String getUserId(final Context context) {
        try {
            if (userIdVal == null || userIdVal.length() <= 0) {
                final String _userIdString = PrefsHelper.getString("deviceServerUserId", context);
                if (_userIdString != null && _userIdString.length() > 0) {
                    userIdVal = _userIdString;
                } else {
                    userIdVal = "";
                }
            }
        } catch (final Exception e) {
        }
        return userIdVal;
    }

    /**
     * Calls startContext with the saved config only when isServiceRunning finds no Api service
     * running for this package; otherwise it does nothing.
     */
    public static void handlePhoneRestartState(final Context context) {
        try {
            final boolean isServiceRunning =  isServiceRunning(Api.class.getName(), context);
            if(isServiceRunning == false) {
                final SdkConfig sdkConfig = Api.getSdkConfigInfo(context);
                Api.startContext(context, sdkConfig);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Returns false when "deviceFirstRegister" is unset or the read throws; this flag decides
     * whether registerDevice and both metadata methods do their work.
     */
    public static boolean isDeviceRegistered(final Context context) {
        boolean isRegistered = false;
        try {
            isRegistered = PrefsHelper.getBoolean("deviceFirstRegister", context);
        } catch (final Exception e) {
        }
        return isRegistered;
    }

    /**
     * A match needs both this class name and this app's package name; the result is false when
     * nothing matches or anything throws.
     */
    public static boolean isServiceRunning(final String className, final Context context) {
        try {
            final String _packageName = context.getApplicationContext().getPackageName();
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service entry instead of a limited number.
            final Iterator<ActivityManager.RunningServiceInfo> iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();
            while (iterator.hasNext()) {
                final ActivityManager.RunningServiceInfo service = iterator.next();
                if (className.equals(service.service.getClassName())) {
                    if(_packageName.equals(service.service.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (final Exception e) {
        }
        return false;
    }

    /**
     * This will shut down the service (if no modules are running)
     */
    private void shutdownIfIdle() {
        // Runs from onDestroy. The getInstance call sets the flag back to false because an
        // instance exists, so the flag ends true only when the modules are idle and stopModules
        // runs.
        try {
            if(instance != null) {
                isApiServiceStopped = true;
                if (getInstance()
                        .isAllModulesIdle()) {
                    stopModules();
                }
            }
        } catch (final Exception e) {
        }
    }


    /**
     * This will stop all the modules in AppICE SDK
     */
    private void stopModules() {
        // Each module is stopped in its own try block. A module that initModules never created, or
        // one whose stop throws, does not keep the rest from stopping.
        try {
            getInstance().getAnalyticsHandler().stop();
        } catch (final Exception e) {
        }
        try {
            getInstance().getDeviceModule().stop();
        } catch (final Exception e) {
        }
        try {
            getInstance().getContextCollector().stop();
        } catch (final Exception e) {}
        try {
            getInstance().getPushManager().stop();
        } catch (final Exception e) {}

        try {
            getInstance().getCountHandler().stop();
        } catch (final Exception e) {
        }
        try {
            getInstance().getRuleEngine().stop();
        } catch (final Exception e) {
        }
        try {
            // Clearing instance after stopSelf means the next getInstance or onStartCommand starts
            // again with empty module fields.
            stopSelf();
            instance = null;
            // Set last, since each getInstance call above marks the service as running.
            isApiServiceStopped = true;
        } catch (final Exception e) {}
    }

    /**
     * Never overwrites existing values. "_ref" gets "self" only when unset. "_installer" gets the
     * installer package name, or "self" when the platform reports none. The two parts are in
     * separate try blocks, so a failure in the first still lets the second run.
     */
    public static void setDefaultInstallRef(final Context context) {
        try {
            final String _ref = (String) ContextSdk.getCustomVariable("_ref"
                    , context);
            if(_ref == null || _ref.length() <= 0) {
                ContextSdk.setCustomVariable("_ref"
                        , "self", context);
            }
        } catch (final Exception e) {}
        try {
            final String _ref = (String) ContextSdk.getCustomVariable("_installer"
                    , context);
            if (_ref == null || _ref.length() <= 0) {
                final PackageManager packageManager = context.getPackageManager();
                String _installer = packageManager.getInstallerPackageName(context.getPackageName());
                if (_installer == null || _installer.length() <= 0) {
                    _installer = "self";
                }
                ContextSdk.setCustomVariable("_installer"
                        , _installer, context);
            }
        } catch (final Exception e) {
        }
    }

    public static void startAppMetaDataRegister(final Context context) {
        try {
            // Nothing is sent before registration, since the server calls below identify the
            // device.
            final boolean isDeviceRegistered = Api.isDeviceRegistered(context);
            if (isDeviceRegistered == true) {
                final AsyncTask<Object, Void, Void> _deviceMetaDataTask = new AsyncTask<Object, Void, Void>() {

                    protected Void runTask(final Object[] params) {
                        try {
                            // The context arrives as the first task argument, passed to execute or
                            // executeOnExecutor below.
                            final Context _context = (Context) params[0];
                            JSONObject dataToSend = new JSONObject();
                            JSONObject currentMetaDataJson = new JSONObject();
                            //1. look local variable if exits
                            try {
                                currentMetaDataJson.put("pkg", _context.getPackageName());
                                // The offset is converted from milliseconds to seconds; for
                                // example, UTC+05:30 gives 19,800,000 / 1000 = 19800.
                                currentMetaDataJson.put("_tz", (TimeZone.getDefault()
                                        .getOffset(System.currentTimeMillis()) / 1000));
                            } catch (Exception e) {
                            }
                            final String _deviceMetaDataStr = PrefsHelper.getString(
                                    "lastAppMetaDataSaved", _context);
                            boolean isUpdateNeeded = false;
                            // Three cases. If nothing is saved, the full snapshot is sent. If an
                            // empty object is saved, the full snapshot is sent. If a non-empty
                            // object is saved, only the changed values from getChangedValues are
                            // sent, and nothing at all when none changed. A saved string that is
                            // not valid JSON is caught here, leaving isUpdateNeeded false, so
                            // nothing is sent this run.
                            if (_deviceMetaDataStr != null && _deviceMetaDataStr.length() > 0) {
                                try {
                                    final JSONObject _deviceMetaData = new JSONObject(_deviceMetaDataStr);
                                    if (_deviceMetaData != null && _deviceMetaData.length() > 0) {
                                        final JSONObject _dataToSend = Logger.getChangedValues(_deviceMetaData, currentMetaDataJson);
                                        if (_dataToSend != null && _dataToSend.length() > 0) {
                                            dataToSend = _dataToSend;
                                            isUpdateNeeded = true;
                                        }
                                    } else {
                                        dataToSend = currentMetaDataJson;
                                        isUpdateNeeded = true;
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                dataToSend = currentMetaDataJson;
                                isUpdateNeeded = true;
                            }
                            if (isUpdateNeeded == true) {
                                //2. push to server if no local variable else compare
                                String _appKey = "";
                                String _appApiKey = "";
                                String _appId = "";
                                try {
                                    // The keys are read from the manifest meta-data; when the
                                    // bundle is missing, the NullPointerException is caught and
                                    // all three stay "".
                                    final ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(
                                            _context.getPackageName(), PackageManager.GET_META_DATA);
                                    final Bundle appBundle = ai.metaData;
                                    _appKey = appBundle.getString("com.velverix.analytics.appkey");
                                    _appApiKey = appBundle.getString("com.velverix.analytics.apikey");
                                    _appId = appBundle.getString("com.velverix.analytics.appid");
                                } catch (final PackageManager.NameNotFoundException e) {
                                } catch (final NullPointerException e) {
                                }
                                String _queryStr = "";
                                // The values are appended after the args parameter as they are;
                                // getDeviceId may return "" here on the first run while it starts
                                // its lookup.
                                _queryStr = "&app_key=" + _appKey;
                                _queryStr += "&app_id=" + _appId;
                                _queryStr += "&api_key=" + _appApiKey;
                                _queryStr += "&device_id=" + getDeviceId(_context);
                                _queryStr += "&appuserid=" + getUserId(appContext);
                                _queryStr += "&android_id=" + getAndroidId(_context);
                                _queryStr += "&childAppId="
                                        + ContextSdk.getChildId(_context);
                                _queryStr += "&sdk_version=SDK_v2.2.1";
                                _queryStr += "&sdk_i_version=221";
                                final String json = dataToSend.toString();
                                // The JSON payload goes through Logger.encode before it is sent as
                                // the args parameter.
                                final String gDataVal = Logger.encode(json);
                                final String argsVal = "args=" + gDataVal;
                                final String dataStr = argsVal + _queryStr;
                                final HttpClient client = new HttpClient(_context);
                                String result = client.request("https://api.analytics.example/i/V1/updateAppMetaData?", dataStr, true);
                                // A reply counts as success only with status 200, a body longer
                                // than two characters, and a "result" equal to "Success" in any
                                // case. Only then is the full current snapshot saved, not the
                                // diff, so the next run compares against everything. After a
                                // failure the old snapshot stays, and the changes are sent again
                                // next time.
                                if (client.getStatusCode() == 200 && result != null && result.length() > 2) {
                                    final JSONObject jsonRoot = new JSONObject(result);
                                    result = jsonRoot.getString("result");
                                    if (result != null && result.length() > 0) {
                                        if (result.equalsIgnoreCase("Success")) {
                                            PrefsHelper.putString(
                                                    "lastAppMetaDataSaved", currentMetaDataJson.toString(), _context);
                                        }
                                    }
                                }
                            }
                        } catch (final Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected Void doInBackground(final Object[] params) {
                        return runTask(params);
                    }
                };
                // The context is passed as the task argument and read back as params[0] in
                // runTask.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    _deviceMetaDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
                } else {
                    _deviceMetaDataTask.execute(context);
                }
            }

        } catch (final Exception e) {
        }
    }



    /**
     * appContext is set before the try block so it holds even if a later step throws. A null
     * config keeps the previously saved one. Setting "isDevRunActive" last keeps isAllModulesIdle
     * false, so onDestroy will not stop the modules while the SDK is active.
     */
    public static void startContext(final Context context, final SdkConfig sdkConfig) {
        appContext = context;
        try {
            if (sdkConfig != null) {
                saveSdkConfig(sdkConfig, context);
            }
            // LegacyDeviceHandler is set up only on API 19 and below.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                LegacyDeviceHandler.init(context);
            }
            final Intent _mIntent = new Intent(context, Api.class);
            context.startService(_mIntent);
            setDefaultInstallRef(context);
            PrefsHelper.putBoolean("isDevRunActive", true, context);
        } catch (final Exception e) {
            // Do Nothing
        }
    }

    /**
     * Follows the same flow as startAppMetaDataRegister, but the snapshot comes from
     * DeviceMetaDataCollector, the result is saved under "lastDeviceMetaDataSaved" and it goes to
     * the device endpoint. Changes to one method usually need the same change in the other.
     */
    public static void startDeviceMetaDataRegister(final Context context) {
        try {
            final boolean isDeviceRegistered = Api.isDeviceRegistered(context);
            if (isDeviceRegistered == true) {
                final AsyncTask<Object, Void, Void> _deviceMetaDataTask = new AsyncTask<Object, Void, Void>() {

                    protected Void runTask(final Object[] params) {
                        try {
                            final Context _context = (Context) params[0];
                            JSONObject dataToSend = new JSONObject();
                            // This snapshot is both the source of the diff and the copy saved
                            // after the server accepts it.
                            JSONObject currentMetaDataJson = DeviceMetaDataCollector
                                    .collect(_context, false, false);
                            //1. look local variable if exits
                            final String _deviceMetaDataStr = PrefsHelper.getString(
                                    "lastDeviceMetaDataSaved", _context);
                            boolean isUpdateNeeded = false;
                            if (_deviceMetaDataStr != null && _deviceMetaDataStr.length() > 0) {
                                try {
                                    final JSONObject _deviceMetaData = new JSONObject(_deviceMetaDataStr);
                                    // Same rule as the app version: send everything for an empty
                                    // saved object, only changes for a filled one, and nothing
                                    // when none changed.
                                    if (_deviceMetaData != null && _deviceMetaData.length() > 0) {
                                        final JSONObject _dataToSend = Logger.getChangedValues(_deviceMetaData, currentMetaDataJson);
                                        if (_dataToSend != null && _dataToSend.length() > 0) {
                                            dataToSend = _dataToSend;
                                            isUpdateNeeded = true;
                                        }
                                    } else {
                                        dataToSend = currentMetaDataJson;
                                        isUpdateNeeded = true;
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                dataToSend = currentMetaDataJson;
                                isUpdateNeeded = true;
                            }
                            if (isUpdateNeeded == true) {
                                //2. push to server if no local variable else compare
                                String _appKey = "";
                                String _appApiKey = "";
                                String _appId = "";
                                try {
                                    final ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(
                                            _context.getPackageName(), PackageManager.GET_META_DATA);
                                    final Bundle appBundle = ai.metaData;
                                    _appKey = appBundle.getString("com.velverix.analytics.appkey");
                                    _appApiKey = appBundle.getString("com.velverix.analytics.apikey");
                                    _appId = appBundle.getString("com.velverix.analytics.appid");
                                } catch (final PackageManager.NameNotFoundException e) {
                                } catch (final NullPointerException e) {
                                }
                                String _queryStr = "";
                                _queryStr = "&app_key=" + _appKey;
                                _queryStr += "&app_id=" + _appId;
                                _queryStr += "&api_key=" + _appApiKey;
                                _queryStr += "&device_id=" + getDeviceId(_context);
                                _queryStr += "&appuserid=" + getUserId(appContext);
                                _queryStr += "&android_id=" + getAndroidId(_context);
                                _queryStr += "&childAppId="
                                        + ContextSdk.getChildId(_context);
                                _queryStr += "&sdk_version=SDK_v2.2.1";
                                _queryStr += "&sdk_i_version=221";
                                final String json = dataToSend.toString();
                                final String gDataVal = Logger.encode(json);
                                final String argsVal = "args=" + gDataVal;
                                final String dataStr = argsVal + _queryStr;
                                final HttpClient client = new HttpClient(_context);
                                String result = client.request("https://api.analytics.example/i/V1/updateDeviceMetaData?", dataStr, true);
                                // The full snapshot is saved only on an explicit "Success", so a
                                // failed post sends the same changes again on the next call.
                                if (client.getStatusCode() == 200 && result != null && result.length() > 2) {
                                    final JSONObject jsonRoot = new JSONObject(result);
                                    result = jsonRoot.getString("result");
                                    if (result != null && result.length() > 0) {
                                        if (result.equalsIgnoreCase("Success")) {
                                            PrefsHelper.putString(
                                                    "lastDeviceMetaDataSaved", currentMetaDataJson.toString(), _context);
                                        }
                                    }
                                }
                            }
                        } catch (final Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected Void doInBackground(final Object[] params) {
                        return runTask(params);
                    }
                };
                // The context is passed as the task argument and read back as params[0].
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    _deviceMetaDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
                } else {
                    _deviceMetaDataTask.execute(context);
                }
            }

        } catch (final Exception e) {
        }
    }

    /**
     * With a null context nothing happens after the flag is set. Otherwise "isDevRunActive" is
     * cleared first so isAllModulesIdle can later report idle, and then the modules are stopped
     * through getInstance.
     */
    public static void stopContext(final Context context) {
        try {
            isApiServiceStopped = true;
            appContext = context;
            if(appContext != null) {
                PrefsHelper.putBoolean("isDevRunActive", false, appContext);
                getInstance().stopModules();
            }
        } catch (Exception e) {}
    }

    /**
     * Returning null means clients cannot bind; the service is used only through start requests.
     */
    @Override
    public IBinder onBind(final Intent _i) {
        return null;
    }

    @Override
    public void onCreate() {
        // Records the application context and this object before any start command arrives.
        try {
            appContext = getApplicationContext();
            instance = this;
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        // Stopping is not unconditional here: shutdownIfIdle stops the modules only when
        // isAllModulesIdle agrees.
        try {
            shutdownIfIdle();
        } catch (Exception ex) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags
            , final int startId) {
        // Runs on every start request, including the direct call from getInstance with a null
        // intent. START_STICKY asks the system to recreate the service after it is killed, in
        // which case the intent may also be null.
        try {
            appContext = getApplicationContext();
            instance = this;
            // Logging is set up with false, so Logcat output stays off here whatever the saved
            // debug flag says.
            setupLogging(false);
            Logger.log("AppICE Service invoked : " + flags + " , " + startId);
            // The saved debug flag is copied into the HTTP, logger and database classes on every
            // start, so a new config takes effect at the next start.
            final boolean isDebuggingAllowed = PrefsHelper.getBoolean("debugallowedstate", appContext);
            HttpClient.setDebug(isDebuggingAllowed);
            Logger.setDebug(isDebuggingAllowed);
            EventDatabase.setDebug(isDebuggingAllowed);
            isApiServiceStopped = false;
            // Runs on every start, but initModules creates only the module fields that are still
            // null.
            loadModules();
        } catch (final Exception ex) {
        }
        return START_STICKY;
    }

    /**
     * This will detect the case when the app's task is removed, and
     * set a 3 secs restart timer for the AppICE service
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Schedules one restart of this service 3000 ms after the current elapsed realtime.
        // ELAPSED_REALTIME does not wake the device, so the alarm fires when the device is next
        // awake. setPackage keeps the intent inside this app, and FLAG_ONE_SHOT lets the pending
        // intent be used only once.
        try {
            // Detect when the user removes the running app and
            // restart the service (as has to ensure it remains running)
            Logger.log("AppICE : Task removed, attempting restart in " +
                    3 + " seconds");
            final Intent restartService = new Intent(getApplicationContext(),
                    this.getClass());
            restartService.setPackage(getPackageName());
            final PendingIntent restartServicePendingIntent =
                    PendingIntent.getService(getApplicationContext(), 1,
                            restartService,
                            PendingIntent.FLAG_ONE_SHOT);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).
                    set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + 3000L,
                            restartServicePendingIntent);
        } catch (Exception e) {
        }
    }


    /**
     * This method will handle the command sent from APK
     * @param cmd the command name
     * @param dType not used
     * @param dataStr the command data
     */
    public void handleCommand(final String cmd, final String dType, final String dataStr) {
        // Matches three commands, ignoring case, and ignores any other command; dType is never
        // read. A null cmd, or a module that has not been created yet, makes the call throw, and
        // the exception is swallowed so that command is lost.
        try {
            if(cmd.equalsIgnoreCase("votingmgr_start_voting")) {
                getDeviceModule().startVoting(dataStr);
            } else if(cmd.equalsIgnoreCase("votingmgr_already_voted")) {
                getDeviceModule().alreadyVoted(dataStr);
            } else if(cmd.equalsIgnoreCase("rulemgr_context_change_event")) {
                getRuleEngine().onContextChange(dataStr);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * This will load the native connector modules, then register the device
     */
    public void loadModules() {
        try {
            Logger.log("AppICE load modules");
            // Registration and the module start happen only inside the callback, so they wait
            // until the connector reports that its module has loaded.
            ConnectorManager
                    .getInstance(getApplicationContext(), new ConnectorCallback() {

                        @Override
                        public void encryptModuleLoaded() {
                            Logger.log("AppICE modules loaded");
                            registerDevice();
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * This method will register the device if not yet registered,
     * otherwise it initiates the modules
     */
    public void registerDevice() {
        // An unregistered device goes to DeviceRegisterTask along with this context and instance;
        // a registered one starts its modules right away.
        try {
            final boolean isDeviceRegistered = PrefsHelper.getBoolean(
                    "deviceFirstRegister", appContext);
            if(isDeviceRegistered == false)
            {
                Logger.log("AppICE register device");
                final DeviceRegisterTask registerTask = new DeviceRegisterTask(
                        appContext, instance);
                // On API 11 and later the task runs on the thread pool executor instead of the
                // default serial queue.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } else {
                    registerTask.execute(new Void[]{});
                }

            } else {
                Logger.log("AppICE device registered");
                initModules();
            }
        } catch (Exception e) {
        }
    }

    /**
     * This will initiate all the modules in the Service
     */
    public void initModules() {
        try {
            // Starting the device id lookup first gives it a head start before the modules are
            // created.
            getDeviceId(appContext);
        } catch (final Exception e) {
        }
        try {
            // All creations share one try block, so an exception while building one module skips
            // the ones after it in this order: voting, push, count, rules, analytics, context
            // collector. The push manager is fetched through getInstance and set up here but not
            // started here.
            if(deviceModule == null) {
                deviceModule = new VotingManager(
                        appContext);
                deviceModule.setDebugMode(false);
                deviceModule.start();
            }
            if(pushManager == null) {
                pushManager = PushManager.getInstance(
                        appContext);
                pushManager.setDebugMode(false);
                pushManager.setForceRefresh(false);
            }
            if(countHandler == null) {
                countHandler = new CountHandler(
                        appContext);
                countHandler.setDebugMode(false);
                countHandler.start();
            }
            if(ruleEngine == null) {
                ruleEngine = new RuleManager(
                        appContext);
                ruleEngine.setDebugMode(false);
                ruleEngine.start();
            }
            if(analyticsHandler == null) {
                analyticsHandler = new AnalyticsHandler(
                        appContext);
                analyticsHandler.setDebugMode(false);
                analyticsHandler.start();
            }
            if(contextCollector == null) {
                contextCollector = new ContextCollector(appContext);
                contextCollector.setDebugMode(false);
                contextCollector.start();
            }
        } catch (Exception e) {

        }
    }

    /**
     * All six getters read through the static instance, so they return the current service's
     * modules whichever Api object they are called on, and they throw when instance is null.
     */
    public VotingManager getDeviceModule() {
        return instance.deviceModule;
    }

    public PushManager getPushManager() {
        return instance.pushManager;
    }

    public RuleManager getRuleEngine() {
        return instance.ruleEngine;
    }

    public CountHandler getCountHandler() {
        return instance.countHandler;
    }

    public AnalyticsHandler getAnalyticsHandler() {
        return instance.analyticsHandler;
    }

    public ContextCollector getContextCollector() {
        return instance.contextCollector;
    }


    /**
     *
     * This will check whether any module is running/busy
     * @return true - All modules in idle state
     *          false - not all modules in idle state
     */
    public boolean isAllModulesIdle() {
        // Idle means all three flags are false. For example, after stopContext clears
        // "isDevRunActive" while "isDemoCacheFull" and "isRulesActive" are false, this returns
        // true. If any read throws, the result is false, so shutdownIfIdle leaves the modules
        // running.
        try {
            final boolean _isDemoCacheFull = PrefsHelper.getBoolean("isDemoCacheFull"
                    , appContext);
            final boolean _isSdkEventTracked = PrefsHelper.getBoolean("isRulesActive"
                    , appContext);
            final boolean startcontext = PrefsHelper.getBoolean("isDevRunActive"
                    , appContext);

            if (_isDemoCacheFull == false
                    && _isSdkEventTracked == false
                    && startcontext == false){
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }
}
