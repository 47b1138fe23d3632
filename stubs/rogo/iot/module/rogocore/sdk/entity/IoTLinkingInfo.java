// Stand-in for the core SDK's linking record with its current access token.
package rogo.iot.module.rogocore.sdk.entity;

public class IoTLinkingInfo {
    private String uuid;
    private String accessToken;
}
