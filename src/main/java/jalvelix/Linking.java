/*
 * Record known only by its uuid, the field DataStore.put keys on.
 */
package jalvelix;

public class Linking {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
