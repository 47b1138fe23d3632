// Stand-in for the platform SDK's time settings.
package rogo.iot.module.platform.utils;

public class TimeUtil {
    public static int UTC;
}
