// Stand-in for the core SDK's linking record with its current access token.
package rogo.iot.module.rogocore.sdk.entity;

public class IoTLinkingInfo {
    private String uuid;
    private String accessToken;

    public String getUuid() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
