/*
 * Collects block states per device and group into one JSON object and sends them to the state
 * update endpoint for one device and state type. addBlockState creates a device entry through
 * preloadBlockDevice when needed. buildUrl then passes the collected JSON to postState and empties
 * it, so blocks must be added before the URL is built; any added later go to a later request.
 * Success and failure are only logged.
 */
package jalvelix;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTElmStateBlock;

public abstract class StateUpdateApi extends StateApiBase{

    final private String tag = "ApiUpdateState";

    String deviceId;
    String stateType;
    String stateValue;
    /**
     * Maps each device id to an object that maps group ids to that group's block fields.
     * resetStateJson replaces it with a new empty object.
     */
    JSONObject stateJson;

    public StateUpdateApi(String deviceId,String stateType,String stateValue) {

        this.deviceId = deviceId;
        this.stateType = stateType;
        this.stateValue = stateValue;
        stateJson = new JSONObject();
    }

    public void resetStateJson(){
        stateJson = new JSONObject();
    }

    /**
     * Adds an empty object for this device unless it has one, so earlier entries are kept.
     */
    public void preloadBlockDevice(String deviceId){
        ILogR.D(tag,"preloadBlockDevice",deviceId);

        try {
            if (!stateJson.has(deviceId)) {
                stateJson.put(deviceId, new JSONObject());
            }
        }catch (Exception e){
            ILogR.D(tag,"preloadBlockDevice",deviceId);
        }
    }

    /**
     * Adds the block state of one group of a device to the blocks already collected.
     */
    public void addBlockState(String deviceId,int groupId, IoTElmStateBlock state){

        try {
            // Ensures the device entry exists, so getJSONObject below does not fail on a missing
            // key.
            preloadBlockDevice(deviceId);
            JSONObject root = stateJson.getJSONObject(deviceId);
            putBlockState(root,groupId,state);
        }
        catch (Exception e){
            ILogR.E(tag,"addBlockState",e,deviceId);
        }
    }

    public void putBlockState(JSONObject root,int groupId, IoTElmStateBlock state){
        JSONObject obj = new JSONObject();


        try {
            if (state.getB0() != null) {
                // Each non-null array is stored as its Arrays.toString text, so an array of 1 and
                // 2 becomes the string "[1, 2]". Null arrays are left out.
                obj.put("b0", Arrays.toString(state.getB0()));
            }
            if (state.getB1() != null) {
                obj.put("b1", Arrays.toString(state.getB1()));
            }
            if (state.getB2() != null) {
                obj.put("b2", Arrays.toString(state.getB2()));
            }
            if (state.getB3() != null) {
                obj.put("b3", Arrays.toString(state.getB3()));
            }
            if (state.getB4() != null) {
                obj.put("b4", Arrays.toString(state.getB4()));
            }
            if (state.getB5() != null) {
                obj.put("b5", Arrays.toString(state.getB5()));
            }
            if (state.getB6() != null) {
                obj.put("b6", Arrays.toString(state.getB6()));
            }
            if (state.getB7() != null) {
                obj.put("b7", Arrays.toString(state.getB7()));
            }

            // Putting the same group id twice replaces the earlier block for that group.
            root.put(String.valueOf(groupId), obj);
        }catch (JSONException e){
            e.printStackTrace();
            ILogR.E(tag,"addBlockState",e);
        }
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // postState runs before resetStateJson, so it receives the full collected text before the
        // object is replaced with an empty one.
        postState(stateJson.toString());
        resetStateJson();
        return String.format(ApiConfig.baseUrl + "state/update/%s/%s?key=%s&type=%d&event=%d", deviceId, stateType, appKey, 0, 0);
    }

    protected void onResult(String s) {
        ILogR.D(tag,"update state to cloud successful");
    }

    @Override
    protected void onError(int errCode, String errMsg) {
        ILogR.D(tag,"update state to cloud failure",errCode,errMsg);

    }
}
