// Stand-in for the platform SDK's entry point: tracking log, one background runnable thread and
// the BLE handlers of the stand-in radio.
package rogo.iot.module.platform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;

public class IoTPlatform {
    public interface RunnableHandler {
        void post(Runnable task);
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "iot-platform");
        thread.setDaemon(true);
        return thread;
    });
    private static final IoTBleServerHandler BLE_SERVER = new IoTBleServerHandler();

    public static void logTracking(String event) {
        ILogR.log(Level.INFO, "tracking", event);
    }

    public static RunnableHandler facRunnableHandler() {
        return WORKER::execute;
    }

    public static IoTBleScanHandler facBleScanHandler() {
        return new IoTBleScanHandler();
    }

    public static IoTBleServerHandler getBleServerHandler() {
        return BLE_SERVER;
    }
}
