package jalvelix;

public class GroupRecord {
    private String uuid;
    private String label;

    public String getUuid() {
        return uuid;
    }
}
