/*
 * Location record; BaseSmartService takes the first stored one's uuid as the current location.
 */
package jalvelix;

public class Location {
    private String uuid;
    private String label;

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }
}
