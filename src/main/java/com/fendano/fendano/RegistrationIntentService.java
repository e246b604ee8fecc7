/*
 * Gets a cloud messaging token, saves it in preferences and registers the device with the app's
 * server. onHandleIntent runs on the IntentService worker thread, so the blocking token call can
 * be made directly. It then posts the platform, stored user id, token, a device identifier and the
 * group id. The asynchronous callback only logs the server's reply.
 */
package com.fendano.fendano;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "GCM_REG_DEVICE";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // The tag becomes the worker thread's name.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.w(TAG,"onHandleIntent");
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // This call goes over the network and throws IOException when no token can be had; the
            // outer catch then logs the error and skips both the save and the registration post.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.w(TAG,"instanceId: " + instanceID.getId());
            Log.w(TAG, "google token: " + token);
            //Store token in a shared preference.
            String sPrefUsername = getApplicationContext().getPackageName();
            // Preferences file named after the package.
            SharedPreferences settings = this.getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("gcm_token",  token);
            // commit writes synchronously, so the token is on disk before the registration request
            // goes out.
            editor.commit();

            try {
                PostHttp objPost = new PostHttp();
                // This reads the same package-named preferences; when no user id is stored,
                // concatenation sends the text "null" in the JSON.
                String sUser_id = settings.getString("user_id", null);
                String sUrl = getString(R.string.serverDomain);
                String sApiRegDeviceUrl = getString(R.string.apiRegDevice);
                sUrl += sApiRegDeviceUrl;
                final TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                final String tmDevice, tmSerial, androidId;
                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();
                androidId = "" + android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                // Same scheme as in MyGcmListenerService, so registration and push confirmations
                // report matching device ids.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
                String sDeviceId = deviceUuid.toString();

                String sGroupId = getString(R.string.group_id);

                String jsonRequestString = "{\"platform\": \"" + getString(R.string.platform) +
                        "\", \"user_id\": \"" + sUser_id +
                        "\",  \"device_token\": \"" + token +
                        "\", \"device_id\": \"" + sDeviceId +
                        "\", \"group_id\": \"" + sGroupId + "\"}";

                objPost.post(sUrl, jsonRequestString , new Callback() {
                    @Override public void onFailure(Request request, IOException e) {
                        Log.e(TAG, "OKHTTP error: " + e);
                    }
                    @Override public void onResponse(Response response) throws IOException {
                        String sResponse = response.body().string();
                        Log.w(TAG, "COMUNE API RESPONSE: " + sResponse);

                        try {
                            JSONObject json = new JSONObject(sResponse);
                            // json.get throws when the reply has no "error" key, so such replies
                            // are logged as malformed by the catch below; an empty "error" value
                            // counts as success.
                            String sError = json.get("error").toString();
                            Log.w(TAG, "SERROR: " + sError);
                            if (!sError.isEmpty()) {
                                Log.e(TAG, "API server threw an error: " + sError);
                            }

                        } catch (Throwable t) {
                            Log.e(TAG, "Could not parse malformed JSON: " + sResponse + " Actual error: " + t);
                        }

                    }

                });
            } catch (IOException e) {
                Log.w(TAG, "OKHTTP FAIL: " + e);
            }

        } catch (Exception e) {
            Log.e(TAG, "GCM device registration error: " + e);
        }
    }
}
