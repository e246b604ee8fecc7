/*
 * Native methods that page JavaScript calls through the NativeInterface object added in
 * CrossWalkWebView. They send SMS, read device contacts, report client info, and store sign-up
 * credentials or a user id in a SharedPreferences file named after the package. Facebook sign-up
 * and logout also set a flag in that file and then start MainActivity. Results go back to the page
 * as strings, with contacts and client info encoded as JSON.
 */
package com.fendano.fendano;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

public class JsInterface {
    /**
     * Application context from CrossWalkWebView; starting an activity from it needs
     * FLAG_ACTIVITY_NEW_TASK, which both startActivity calls here set.
     */
    private Context context;
    private static final String TAG = "JS_INTERFACE";
    private XWalkView xwalkView;

    public JsInterface(Context context, XWalkView xwalkView) {
        this.context = context;
        this.xwalkView = xwalkView;
    }

    // Send normal sms message
    @JavascriptInterface
    public void sendSms(String numbers, String message) {
        // numbers must be a JSON object such as {"numbers":["123","456"]}, and each entry gets its
        // own text message. Any failure, bad JSON included, ends the loop silently, so earlier
        // numbers may already have been sent.
        try {
            JSONObject jsonNumbers = new JSONObject(numbers);

            SmsManager smsManager = SmsManager.getDefault();

            JSONArray jsonArrayNumbers = jsonNumbers.getJSONArray("numbers");

            for (int i=0; i<jsonArrayNumbers.length(); i++) {
                smsManager.sendTextMessage(jsonArrayNumbers.get(i).toString(), null, message, null, null);
            }
        } catch (Throwable th) {
        }
    }

    // User details for shared preferences
    @JavascriptInterface
    public void webSignUpUserDetails(String sEmail, String sPassword) {
        // The email is stored as given; the password is encrypted by TripleDESTest and stored
        // Base64-encoded. If anything throws before commit, nothing is saved and the error is only
        // logged.
        try {
            final String sPrefUsername = context.getPackageName();
            final SharedPreferences settings = context.getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);
            SharedPreferences.Editor objEdit = settings.edit();

            objEdit.putString("username", sEmail);

            TripleDESTest tdt = new TripleDESTest();
            String sCodedPassword = Base64.encodeToString(tdt.encrypt(sPassword), Base64.DEFAULT);
            objEdit.putString("password", sCodedPassword);

            objEdit.commit();
        } catch (Throwable th) {
            LogWrapper.Logger(TAG, "Account issues: " + th);
        }
    }

    // Device registration
    @JavascriptInterface
    public void registerDevice(String sUserId) {
        String sPrefUsername = context.getPackageName();
        final SharedPreferences settings = context.getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);
        SharedPreferences.Editor objEdit = settings.edit();

        objEdit.putString("user_id", sUserId);

        // commit writes synchronously, so the id is stored before RegistrationIntentService is
        // started below.
        objEdit.commit();

        Log.w(TAG, "REGISTER DEVICE");

        // Start IntentService to register this application
        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }

    // Facebook signup
    @JavascriptInterface
    public void fbSignup() {
        // Shared variable set up
        String sPrefUsername = context.getPackageName();
        final SharedPreferences settings = context.getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);
        SharedPreferences.Editor objEdit = settings.edit();

        // Facebook login
        objEdit.putBoolean("facebookLogin", true);

        // Commit and open the main activity
        objEdit.commit();

        // MainActivity receives the dashboard path under the key sUrl, with notification set to
        // true.
        Intent i = new Intent(this.context, MainActivity.class);
        i.putExtra("sUrl", this.context.getString(R.string.dashUrl));
        i.putExtra("notification", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(i);
    }

    // Get all contacts
    @JavascriptInterface
    public String getContacts() {
        // A null id selects every contact that has a phone number, returning names and ids only.
        return getContact(null);
    }

    // Get specific contact or all contacts
    @JavascriptInterface
    public String getContact(String contact_id) {
        JSONArray jsonContacts = new JSONArray();

        String sWhereClause = null;
        String[] sWhereArgs = null;

        try {
            if (contact_id != null) {
                sWhereClause = ContactsContract.Contacts._ID + "=?";
                sWhereArgs = new String[]{contact_id};
            } else {
                sWhereClause = ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0";
            }
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, sWhereClause, sWhereArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    JSONObject contact = new JSONObject();
                    contact.put("name", stripHtml(name));
                    contact.put("id", stripHtml(id));

                    // Phone numbers and email addresses are gathered only when a single contact is
                    // looked up.
                    if (contact_id != null) {
                        // HAS_PHONE_NUMBER is read as text and parsed. Only contacts with a number
                        // get the phone query, but every matched contact gets an email_addresses
                        // array, which may be empty.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            JSONArray phoneNumbers = new JSONArray();
                            while (pCur.moveToNext()) {
                                String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneNumbers.put(stripHtml(phoneNo));

                            }
                            contact.put("phone_numbers", phoneNumbers);
                            pCur.close();
                        }

                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                        JSONArray emailAddresses = new JSONArray();
                        while (pCur.moveToNext()) {
                            String email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            emailAddresses.put(stripHtml(email));
                        }
                        contact.put("email_addresses", emailAddresses);
                        pCur.close();
                    }
                    jsonContacts.put(contact);
                }
            }
            cur.close();
        } catch (JSONException e) {
            // A JSON error stops the loop and returns the contacts collected so far; no matches
            // give "[]".
            e.printStackTrace();
        }

        return jsonContacts.toString();
    }

    // Logout this application
    @JavascriptInterface
    public void logout() {
        String sPrefUsername = context.getPackageName();
        final SharedPreferences settings = context.getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);
        SharedPreferences.Editor objEdit = settings.edit();

        objEdit.putBoolean("logout", true);

        objEdit.commit();

        Intent i = new Intent(this.context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(i);
    }

    @JavascriptInterface
    public String getClientInfo() {
        // With VERSION_CODE 14 the result is {"version":"14","os-version":...}, where os-version
        // is the device SDK level.
        String sAppVersionCode = Integer.toString(BuildConfig.VERSION_CODE);
        String sOsVersionCode = Integer.toString(android.os.Build.VERSION.SDK_INT);

        JSONObject joClientInfo = new JSONObject();

        try {
            joClientInfo.put("version", stripHtml(sAppVersionCode));
            joClientInfo.put("os-version", stripHtml(sOsVersionCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return joClientInfo.toString();
    }

    // Remove bad characters
    public String stripHtml(String html) {
        // Html.fromHtml drops tags and decodes entities, so "a &amp; b" becomes "a & b".
        return Html.fromHtml(html).toString();
    }

    // True if the native app is is this one
    @JavascriptInterface
    public String isAndroidApp() {
        // Returns the string "true", not a boolean, so callers compare text.
        return "true";
    }

}
