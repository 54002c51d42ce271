package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays Android's part, which Robolectric only records: runs the services and activity that were
 * started and the alarms a test fires, and waits for AsyncTasks while idling the main looper.
 */
public final class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId = 0;

    /**
     * Starts each process-wide class afresh, as a new process would have it.
     */
    public AndroidHost(Class<?>... statics) {
        for (Class<?> cls : statics) {
            resetStatics(cls);
        }
    }

    /**
     * Delivers every recorded service start, in order, each service created once.
     */
    public int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = services.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls, intent).create().get();
                    services.put(cls, service);
                }
                service.onStartCommand(intent, 0, ++startId);
                count++;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls);
    }

    /**
     * Opens the last started activity, if it is of this class, through create, start and resume.
     */
    public <T extends Activity> ActivityController<T> runStartedActivity(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            return null;
        }
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Fires the scheduled alarm whose intent goes to target: a service start is delivered, a
     * broadcast is handed to a new receiver of that class. False when no such alarm is set.
     */
    public boolean fireAlarm(Class<?> target) {
        ShadowAlarmManager.ScheduledAlarm alarm = findAlarm(app, target);
        if (alarm == null) {
            return false;
        }
        try {
            if (shadowOf(alarm.operation).isBroadcastIntent()) {
                ((BroadcastReceiver) target.getDeclaredConstructor().newInstance())
                        .onReceive(app, shadowOf(alarm.operation).getSavedIntent());
            } else {
                alarm.operation.send();
                runStartedServices();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    public static boolean hasAlarm(Context context, Class<?> target) {
        return findAlarm(context, target) != null;
    }

    public static ShadowAlarmManager.ScheduledAlarm findAlarm(Context context, Class<?> target) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Idles the main looper until the condition holds and no AsyncTask is left running; fails
     * after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (!condition.getAsBoolean() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idleAndPause();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background work settle for a moment while idling the main looper.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idleAndPause();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleAndPause() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets every non-final static field of cls to the value a fresh load of the class gives it.
     */
    private static void resetStatics(Class<?> cls) {
        try {
            ClassLoader parent = cls.getClassLoader();
            byte[] bytes;
            try (InputStream in = parent.getResourceAsStream(cls.getName().replace('.', '/') + ".class")) {
                bytes = in.readAllBytes();
            }
            ClassLoader fresh = new ClassLoader(parent) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!name.equals(cls.getName())) {
                        return super.loadClass(name, resolve);
                    }
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        return c != null ? c : defineClass(name, bytes, 0, bytes.length);
                    }
                }
            };
            Class<?> copy = Class.forName(cls.getName(), true, fresh);
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    Field initial = copy.getDeclaredField(field.getName());
                    initial.setAccessible(true);
                    field.setAccessible(true);
                    if (field.get(null) instanceof SQLiteOpenHelper) {
                        ((SQLiteOpenHelper) field.get(null)).close();
                    }
                    field.set(null, initial.get(null));
                }
            }
        } catch (Exception e) {
            throw new AssertionError("cannot reset " + cls, e);
        }
    }
}
