package jalvelix;

/**
 * Version of one kind of user data in the cloud.
 */
public class SyncInfo {
    /**
     * checkSync compares lists as Gson JSON, so field order and values count.
     */
    private String type;
    private int version;
}
