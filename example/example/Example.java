/*
 * Runs a host app's whole flow in order against a cloud server started in the same process: set
 * the app identity and keys, start the service, sign in, print the devices of the current
 * location, ask for a location share code, sign out, then stop the server. Each asynchronous step
 * completes a CompletableFuture with a message on success and on failure alike, and main blocks on
 * get() before going on, so the steps never overlap.
 */
package example;

import java.util.concurrent.CompletableFuture;

import jalvelix.AppConfig;
import jalvelix.DeviceController;
import jalvelix.RogoSmartService;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import standin.StandInCloud;

/**
 * Does a host app's part against the stand-in cloud: start, sign in, list the devices of the
 * current location, fetch a location share code, sign out.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        StandInCloud cloud = StandInCloud.start();
        // Set before any service object is built or started, so code created afterwards that reads
        // iot.http.redirect sees this server's url.
        System.setProperty("iot.http.redirect", cloud.url());
        System.out.println("stand-in cloud at " + cloud.url());

        // AppConfig keeps the package name and domain in static fields that syncAppInfo sends, so
        // they and the keys are in place before startService runs.
        AppConfig.setApp("jalvelix.example", "iot-cloud.example");
        AppConfig.setAppKey("example-app-key", "example-app-secret");
        RogoSmartService service = new RogoSmartService();
        service.startService();
        System.out.println("started, state " + service.getStartState() + ", ready " + service.isReady());

        // Completing on failure as well as success means get() returns either way; a failed
        // sign-in is only printed, and the rest of the flow still runs.
        CompletableFuture<String> signIn = new CompletableFuture<>();
        service.signInWithCredentials("alice", "alice-pass", "example-client", "example-secret", new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                signIn.complete("signed in as alice");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                signIn.complete("sign-in failed: " + errorCode + " " + message);
            }
        });
        System.out.println(signIn.get());

        // Wraps the same CoreService the service owns, so it sees the devices the signed-in
        // session loaded into DataStore.
        DeviceController devices = new DeviceController(service.getDeviceManager());
        // getLocationId is the uuid of the first Location in DataStore, or null when none is
        // loaded, for example after a failed sign-in.
        System.out.println("devices of location " + service.getLocationId() + ":");
        for (IoTDevice device : devices.getAll()) {
            // getLabel exists on jalvelix.Device, not on IoTDevice, hence the cast; an element of
            // any other IoTDevice type would throw ClassCastException here.
            System.out.println("  " + device.getUuid() + " " + ((jalvelix.Device) device).getLabel());
        }

        CompletableFuture<String> share = new CompletableFuture<>();
        service.fetchLocationToken("guest-phone", new RequestCallback<String>() {
            @Override
            public void onSuccess(String code) {
                share.complete("location share code: " + code);
            }

            @Override
            public void onFailure(int error, String message) {
                share.complete("share failed: " + error + " " + message);
            }
        });
        System.out.println(share.get());

        CompletableFuture<String> signOut = new CompletableFuture<>();
        service.signOut2(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                // getStartState is read inside the callback, so it reports the state after
                // sign-out has finished.
                signOut.complete("signed out, state " + service.getStartState());
            }

            @Override
            public void onFailure(int error, String message) {
                signOut.complete("sign-out failed: " + error + " " + message);
            }
        });
        System.out.println(signOut.get());
        // Stopped last, after every request has answered.
        cloud.stop();
    }
}
