/*
 * Group record; CoreService.assignGroup sends only its uuid.
 */
package jalvelix;

public class GroupRecord {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
