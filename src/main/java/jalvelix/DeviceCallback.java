/*
 * Result of a device change; T is Device or a subclass.
 */
package jalvelix;

public interface DeviceCallback<T extends Device> {
    void onSuccess(T device);

    void onFailure(int error, String message);
}
