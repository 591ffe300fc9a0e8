package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import phone.Phone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's service manager, which Robolectric does not run: a service is created
 * when the app first starts or binds it, and destroyed once it is stopped and no longer bound.
 */
public class Services {

    public static class Record {
        public ServiceController<? extends Service> controller;
        public boolean started;
        public final List<ServiceConnection> connections = new ArrayList<>();
    }

    public static final Map<ComponentName, Record> records = new HashMap<>();
    public static int startId;
    /**
     * Robolectric makes a new application for each run; what belonged to the last one is ended.
     */
    public static Application application;

    public static Record ensure(Intent intent) {
        checkRun();
        ComponentName component = intent.getComponent();
        Record record = records.get(component);
        if (record == null) {
            record = new Record();
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                record.controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no service " + component, e);
            }
            records.put(component, record);
        }
        return record;
    }

    public static void start(Intent intent) {
        Record record = ensure(intent);
        record.started = true;
        record.controller.startCommand(0, ++startId);
    }

    /**
     * Hands the service's binder to Robolectric, which then connects the caller.
     */
    public static void bind(Intent intent, ServiceConnection connection) {
        Record record = ensure(intent);
        IBinder binder = record.controller.get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        record.connections.add(connection);
    }

    public static void unbind(ServiceConnection connection) {
        for (Map.Entry<ComponentName, Record> entry : new ArrayList<>(records.entrySet())) {
            if (entry.getValue().connections.remove(connection)) destroyIfIdle(entry.getKey());
        }
    }

    public static void stopped(Service service) {
        ComponentName component = new ComponentName(service, service.getClass());
        Record record = records.get(component);
        if (record != null && record.controller.get() == service) {
            record.started = false;
            destroyIfIdle(component);
        }
    }

    public static void destroyIfIdle(ComponentName component) {
        Record record = records.get(component);
        if (!record.started && record.connections.isEmpty()) {
            records.remove(component);
            record.controller.destroy();
        }
    }

    /**
     * A new run starts on a device that has been up for a minute, with its video decoder.
     */
    public static void checkRun() {
        if (application != RuntimeEnvironment.getApplication()) {
            reset();
            application = RuntimeEnvironment.getApplication();
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            HostDecoder.install();
        }
    }

    /**
     * Ends what a run left, before the next one.
     */
    public static void reset() {
        if (Phone.current != null && Phone.current() == null) Phone.current.end();
        for (Record record : records.values()) {
            try {
                record.controller.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        records.clear();
    }

    public static <T extends Service> T get(Class<T> type) {
        checkRun();
        Record record = records.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return record == null ? null : type.cast(record.controller.get());
    }
}
