/*
 * Receives the result of a sync check: whether cloud data must be reloaded, or an error code and
 * message.
 */
package jalvelix;

public interface SyncCheckCallback {
    void onCheckSyncCompleted(boolean isNeedSyncDataFromCloud);

    void onCheckSyncFailure(int error, String message);
}
