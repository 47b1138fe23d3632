/*
 * Remote-info entry that exposes only its numeric id, read-only.
 */
package jalvelix;

public class RemoteInfoById {
    private int id;

    public int getId() {
        return id;
    }
}
