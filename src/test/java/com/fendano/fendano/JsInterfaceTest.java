/*
 * Exercises the JavaScript bridge that CrossWalkWebView registers as NativeInterface. The tests
 * pull the JsInterface out of the view's interface map and call its methods as page script would.
 * Effects are checked in shared preferences, started activities and services, the shadow
 * SmsManager, and the JSON strings handed back to the page. A fake provider registered under the
 * contacts authority supplies the phone's contacts.
 */
package com.fendano.fendano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class JsInterfaceTest extends PhoneSetup {
    /** The phone's contacts provider: two contacts, the first with a phone number and an e-mail. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * args[0] is read as the contact id. For the contacts table, null args lists both contacts
         * and id 1 returns only the first.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
                // The display name holds an HTML entity, and the contacts test expects the bridge
                // to return it as a plain ampersand.
                if (args == null || args[0].equals("1")) cursor.addRow(new Object[]{"1", "Ann &amp; Bo", "1"});
                if (args == null) cursor.addRow(new Object[]{"2", "Cy", "1"});
                return cursor;
            }
            // Any uri other than the contacts table is answered as the phone or the email table,
            // with a single column chosen by which uri it is. Only id 1 gets a row.
            MatrixCursor cursor = new MatrixCursor(new String[]{uri.equals(Phone.CONTENT_URI) ? Phone.NUMBER : Email.DATA});
            if (args[0].equals("1")) cursor.addRow(new Object[]{uri.equals(Phone.CONTENT_URI) ? "555-0100" : "ann@example.com"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Opens the dashboard in CrossWalkWebView and reads the bridge object under the name
     * NativeInterface from the XWalkView's private map.
     */
    private JsInterface page() {
        CrossWalkWebView web = CrossWalkWebViewTest.open(new Intent(app, CrossWalkWebView.class)
                .putExtra("Url", app.getString(R.string.serverDomain) + app.getString(R.string.dashUrl))).get();
        Map<String, Object> interfaces = ReflectionHelpers.getField(web.findViewById(R.id.xwalkWebView), "javascriptInterfaces");
        return (JsInterface) interfaces.get("NativeInterface");
    }

    /**
     * Pops the next started activity, which must exist, and asserts its class.
     */
    private Intent next(Class<?> component) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(component.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pageCallsTheNativeInterface() throws Exception {
        JsInterface js = page();
        // Two numbers in the JSON array; the shadow keeps only the last sent message, so the
        // second number and the text are what get checked.
        js.sendSms("{\"numbers\": [\"555-0101\", \"555-0102\"]}", "hello");
        assertEquals("555-0102", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // registerDevice stores the id as user_id and starts RegistrationIntentService.
        js.registerDevice("42");
        assertEquals("42", prefs.getString("user_id", null));
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // fbSignup sets the facebookLogin flag and reopens MainActivity with the dashboard path in
        // the sUrl extra.
        js.fbSignup();
        assertTrue(prefs.getBoolean("facebookLogin", false));
        assertEquals(app.getString(R.string.dashUrl), next(MainActivity.class).getStringExtra("sUrl"));

        js.logout();
        assertTrue(prefs.getBoolean("logout", false));
        next(MainActivity.class);

        // getClientInfo returns JSON with the version code and SDK level as strings, and
        // isAndroidApp returns the string "true".
        JSONObject info = new JSONObject(js.getClientInfo());
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), info.getString("version"));
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), info.getString("os-version"));
        assertEquals("true", js.isAndroidApp());
    }

    @Test
    public void webSignUpDetailsLogInOnNextResume() throws Exception {
        // The account has to exist on the server for the stored details to log in.
        server.addAccount("new@example.com", "pw1", null);
        page().webSignUpUserDetails("new@example.com", "pw1");
        // A new MainActivity logs in with what webSignUpUserDetails stored. peek leaves the intent
        // in place while the wait checks for a session id on it.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getStringExtra("PHPSESSID") != null);
    }

    @Test
    public void contactsComeFromThePhone() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the bridge's contacts, phone and
        // email queries to PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        JsInterface js = page();
        JSONArray all = new JSONArray(js.getContacts());
        // The full list has names but no phone_numbers key; only getContact for one id fills in
        // numbers and addresses.
        assertEquals(2, all.length());
        assertEquals("Ann & Bo", all.getJSONObject(0).getString("name"));
        assertTrue(!all.getJSONObject(0).has("phone_numbers"));
        JSONObject one = new JSONArray(js.getContact("1")).getJSONObject(0);
        assertEquals("555-0100", one.getJSONArray("phone_numbers").getString(0));
        assertEquals("ann@example.com", one.getJSONArray("email_addresses").getString(0));
    }
}
