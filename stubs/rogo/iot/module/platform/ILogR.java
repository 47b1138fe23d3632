// Stand-in for the platform SDK's logger: writes one java.util.logging line per call.
package rogo.iot.module.platform;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ILogR {
    private static final Logger LOG = Logger.getLogger("iot");

    public static void D(Object... parts) {
        log(Level.FINE, parts);
    }

    public static void E(Object... parts) {
        log(Level.SEVERE, parts);
    }

    static void log(Level level, Object... parts) {
        if (LOG.isLoggable(level)) {
            LOG.log(level, Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(" ")));
        }
    }
}
