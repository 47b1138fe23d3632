/*
 * Base of the service a host starts: it owns one UserHandler, one CoreService, a ready flag and
 * listeners run on notifyStateChanged for its whole life. startService hands off to the subclass's
 * onStartService, and setReady and startSync are protected, for subclasses to call. Once startSync
 * runs, a daemon thread asks the user handler every 60 seconds whether cloud data changed and, if
 * so, runs the listeners. signOutInternal clears ready and the whole DataStore; the timer keeps
 * ticking but does nothing while not ready.
 */
package jalvelix;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.service.IoTServiceDevice;

/**
 * What a host app creates and starts: holds the user handler, the device manager, the ready state
 * and the listeners told of state changes.
 */
public abstract class BaseSmartService {
    private final String tag = "BaseSmartService";
    private static final int SYNC_PERIOD_SECONDS = 60;
    private final Gson gson = new Gson();
    private final UserHandler userExtra = new UserHandler();
    /**
     * Receives this while the base constructor is still running; CoreService's constructor only
     * stores the reference.
     */
    private final CoreService deviceManager = new CoreService(this);
    /**
     * Copy-on-write lets listeners be added while notifyStateChanged is iterating on the sync
     * thread.
     */
    private final List<Runnable> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the smart-sync thread reads it while other threads set it.
     */
    private volatile boolean ready;
    private ScheduledExecutorService syncTimer;
    private IoTServiceDevice hostDevice;
    private String clientId;
    private String deviceName;
    private String deviceId;

    public void startService() {
        onStartService();
    }

    protected abstract void onStartService();

    public abstract boolean isSignedIn();

    public abstract void requestAccessToken(AccessTokenCallback callback);

    public UserHandler getUserExtra() {
        return userExtra;
    }

    public CoreService getDeviceManager() {
        return deviceManager;
    }

    public void addStateListener(Runnable listener) {
        stateListeners.add(listener);
    }

    protected void notifyStateChanged() {
        // Listeners run on the calling thread, which is smart-sync for a change found by the
        // periodic check; an exception from one skips those after it.
        stateListeners.forEach(Runnable::run);
    }

    protected void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    /** Checks the cloud's sync info every minute while ready, and reloads the store when it changed. */
    protected synchronized void startSync() {
        // Together with synchronized this makes repeat calls no-ops, so at most one timer exists.
        if (syncTimer != null) {
            return;
        }
        syncTimer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "smart-sync");
            // A daemon thread, so the timer alone never keeps the JVM running.
            thread.setDaemon(true);
            return thread;
        });
        // First check 60 s after start, then 60 s after each run ends; under
        // ScheduledExecutorService rules an exception escaping the task cancels all later runs.
        syncTimer.scheduleWithFixedDelay(() -> {
            // While not ready the tick returns at once, but the schedule stays in place.
            if (ready) {
                userExtra.checkSync(new SyncCheckCallback() {
                    @Override
                    public void onCheckSyncCompleted(boolean isNeedSyncDataFromCloud) {
                        if (isNeedSyncDataFromCloud) {
                            notifyStateChanged();
                        }
                    }

                    @Override
                    public void onCheckSyncFailure(int error, String message) {
                        ILogR.D(tag, "periodic checkSync failure", error, message);
                    }
                }, true, false);
            }
        }, SYNC_PERIOD_SECONDS, SYNC_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /** Set by a host that runs as a device itself. */
    public void setHostDevice(IoTServiceDevice hostDevice) {
        this.hostDevice = hostDevice;
    }

    public IoTServiceDevice getHostDevice() {
        return hostDevice;
    }

    /** Set by the host: who asks for access tokens. */
    public void setClient(String clientId, String deviceName, String deviceId) {
        this.clientId = clientId;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Gson getGson() {
        return gson;
    }

    /** The current location: the first one loaded. */
    public String getLocationId() {
        // Returns inside the loop, so only the first Location in the table's insertion order
        // counts; with an empty table the result is null.
        for (Location location : DataStore.getDatabase().getAll(Location.class, Location.class)) {
            return location.getUuid();
        }
        return null;
    }

    public String getCloudUrl() {
        return ApiConfig.baseUrl;
    }

    public void execute(ApiRequest request) {
        userExtra.execute(request);
    }

    /** Clears the user's store and the ready state. */
    public void signOutInternal() {
        // Ready is cleared before the store, so a sync tick starting after this line skips the
        // check.
        setReady(false);
        // Clears every table, locations, devices and product models alike.
        DataStore.getDatabase().clear();
    }
}
