// Stand-in for the core SDK's device record.
package rogo.iot.module.rogocore.sdk.entity;

public class IoTDevice {
    protected String uuid;
    protected String rootUuid;
    protected int eid;
    protected int devType;
    protected int[] features;
    protected boolean controlable;

    public String getUuid() {
        return uuid;
    }

    public String getRootUuid() {
        return rootUuid;
    }

    public int getEid() {
        return eid;
    }

    public int getDevType() {
        return devType;
    }

    public int[] getFeatures() {
        return features;
    }

    public boolean isControlable() {
        return controlable;
    }
}
