// Stand-in for the core SDK's registry of the notification handler.
package rogo.iot.module.rogocore.sdk;

public class SmartSdk {
    public interface NotificationHandler {
        void subcribeTopic(String topic);
    }

    private static NotificationHandler notificationHandler;

    public static void setNotificationHandler(NotificationHandler handler) {
        notificationHandler = handler;
    }

    public static NotificationHandler notificationHandler() {
        return notificationHandler;
    }
}
