/*
 * Static helpers shared by the activities. Most of them are typed getters and setters over one
 * private SharedPreferences file named by APPNAME. The rest sign requests for the server API,
 * submit location updates, look up accounts and device ids, and build the contact invite dialog.
 * Most string getters return an empty string when nothing is stored, and signRequest treats an
 * empty salt or id as absent. Network work always starts with signRequest building the URL;
 * AsyncHttp or UpdateThread then runs it.
 */
package by.dorrovo.splice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Helper class to share code between activities
 */
public final class CommonUtilities {

    /**
     * Also names the preferences file and the log tag, so changing it leaves settings stored under
     * the old file name unread.
     */
    static final String APPNAME = "Splice";
    // server API url; the system property splice.api points it at another server
    static final String API_ENDPOINT = System.getProperty("splice.api", "https://splice.example:444/index3.php");
    static final String TAG = APPNAME;

    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "by.dorrovo.pushnotifications.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Keys into the preferences file; renaming one leaves values stored under the old key
     * unreachable.
     */
    private static final String PROPERTY_REG_ID = "registrationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String PROPERTY_INSTANCE_ID = "instanceId";
    private static final String PROPERTY_DEVICEID = "primaryDevice";
    private static final String PROPERTY_DEVICES = "devices";
    private static final String PROPERTY_USER_ID = "userId";
    private static final String PROPERTY_USER_EMAIL = "email";
    private static final String PROPERTY_PENDING_INVITE = "pendingInvite";
    private static final String PROPERTY_SALT = "salt";
    private static final String PROPERTY_START_COUNT = "startCount";
    private static final String PROPERTY_VIBRATE = "checkboxVibrateNotifications";
    private static final String PROPERTY_MAPTYPE = "mapType";
    private static final String PROPERTY_RINGTONE = "ringtoneNotifications";
    private static final String PROPERTY_LAST_REGISTER_TIME = "lastRegisterTime";
    private static final String PROPERTY_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String PROPERTY_UPDATEINTERVAL = "minUpdateInterval";
    private static final String PROPERTY_FACEBOOK_ID = "facebookId";

    /**
     * Cache of the user email, kept in step with the preference by getUserEmail and
     * storeUserEmail; empty means it has not been loaded.
     */
    static String email="";
    static String device = "";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(APPNAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns as a string what printStackTrace would print for e, including causes.
     */
    static String stackTrace(Throwable e) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        return writer.toString();
    }

    /**
     * Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * registering anything. The method uses it to compute a battery percentage. It then sends
     * position, rounded accuracy and speed, battery and callerid in one signed GET with no
     * callback.
     */
    static void locationUpdated(final Context context, final Location location, final String callerid) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale as a rounded percentage: level 45 of scale 50 gives round(0.9 * 100) =
        // 90.
        int batteryPct = Math.round(level / (float)scale * 100);
        // Locale.US keeps the decimal separator a dot on every device; %f prints six decimals, so
        // a latitude of 53.9 is sent as 53.900000.
        String requestParams = String.format(Locale.US,
                "action=submit&lat=%f&lon=%f&acc=%d&speed=%d&battery=%d&callerid=%s",
                location.getLatitude(),
                location.getLongitude(),
                Math.round(location.getAccuracy()),
                Math.round(location.getSpeed()),
                batteryPct,
                callerid
        );
        String url = CommonUtilities.signRequest(requestParams, context);
        AsyncHttp.get(url);
        updateRegistration(context);
    }

    /**
     * Builds the full API URL for requestParams. If the salt, the params or the instance id is
     * empty, or MD5 is unavailable, the params are sent unsigned. Otherwise the hex MD5 of the
     * salt followed by the params is appended as hash, together with id.
     */
    static String signRequest(String requestParams, Context context) {
        String salt = CommonUtilities.getSalt(context);
        String id = CommonUtilities.getInstanceId(context);
        String getData;
        if(salt.equals("") || requestParams.equals("") || id.equals("")) {
            getData = CommonUtilities.API_ENDPOINT + "?" + requestParams;
        } else {
            // The hash covers the params exactly as passed in, before hash and id are added, so
            // any change to their text or order changes the hash.
            String saltedParams = salt + requestParams;
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                getData = CommonUtilities.API_ENDPOINT + "?" + requestParams;
                return getData;
            }
            // getBytes without an argument encodes with the platform default charset.
            md.update(saltedParams.getBytes());
            StringBuffer sb = new StringBuffer();
            byte[] digest = md.digest();
            for (byte b : digest) {
                // OR-ing with 0x100 gives three hex digits and substring(1) drops the leading 1,
                // so each byte becomes exactly two lowercase digits: 0x0a gives "10a", then "0a".
                // The 16-byte digest yields 32 characters.
                sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            String hash = sb.toString();
            requestParams += "&hash=" + hash + "&id="+id;
            getData = CommonUtilities.API_ENDPOINT + "?" + requestParams;
        }
        return getData;
    }

    /**
     * Stamps the current time that isDataUpdateNeeded compares against.
     */
    static void touchUpdate(Context context) {
        long now = System.currentTimeMillis();
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PROPERTY_LAST_UPDATE_TIME, now);
        editor.apply();
    }

    /**
     * True when more than three minutes (180000 ms) have passed since the stored stamp. A true
     * result also stamps the current time, so a second call within three minutes returns false.
     * With nothing stored the stamp is 0, so the first call returns true.
     */
    static boolean isDataUpdateNeeded(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        long lastupdate = prefs.getLong(PROPERTY_LAST_UPDATE_TIME, 0);
        long now = System.currentTimeMillis();
        boolean flag = (now-lastupdate) > 3 * 60 * 1000;
        if(flag) {
            touchUpdate(context);
        }
        return flag;
    }
    /**
     * Stamps the current time that updateRegistration compares against.
     */
    static void touchRegistration(Context context) {
        long now = System.currentTimeMillis();
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PROPERTY_LAST_REGISTER_TIME, now);
        editor.apply();
    }

    /**
     * Joins address lines from index 0 through getMaxAddressLineIndex inclusive, separated by ",
     * ". When that index is -1 the loop does not run and the result is empty.
     */
    public static String getAddressString(Address address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(address.getAddressLine(i));
        }
        return sb.toString();
    }
    /**
     * True when more than 24 hours (86400000 ms) have passed since touchRegistration last stamped
     * the time. Unlike isDataUpdateNeeded it writes nothing, so it stays true until
     * touchRegistration is called.
     */
    static boolean updateRegistration(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        long lastupdate = prefs.getLong(PROPERTY_LAST_REGISTER_TIME, 0);
        long now = System.currentTimeMillis();
        return (now-lastupdate) > 24 * 3600 * 1000;
    }

    /**
     * Stored as a string. Text that does not parse as an int is overwritten in storage with 1, and
     * 1 is returned.
     */
    static int getMapType(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        int type=1;
        try {
            String s = prefs.getString(PROPERTY_MAPTYPE, "1");
            type = Integer.parseInt(s);
        } catch(Exception e) {
            CommonUtilities.storeMapType(context, 1);
        }
        return type;
    }
    /**
     * A stored 0 and a missing value both give the default of 3, so 0 is never returned.
     */
    static int getUpdateInterval(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        int ret = prefs.getInt(PROPERTY_UPDATEINTERVAL, 0);
        if(ret == 0) {
            ret = 3;
        }
        return ret;
    }
    static void storeUpdateInterval(Context context, int minutes) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_UPDATEINTERVAL, minutes);
        editor.apply();
    }

    static String getDefaultRingtone(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String ringtone = prefs.getString(PROPERTY_RINGTONE, "");
        return ringtone;
    }

    /**
     * False when the preference was never set.
     */
    static Boolean getDefaultVibrate(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        Boolean vibrate = prefs.getBoolean(PROPERTY_VIBRATE, false);
        return vibrate;
    }
    static void storeMapType(Context context, int mapType) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_MAPTYPE, String.valueOf(mapType));
        editor.apply();
    }
    static int getStartCount(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        int count = prefs.getInt(PROPERTY_START_COUNT, 0);
        return count;
    }

    /**
     * Reads the count and writes it back plus one; the first call stores 1.
     */
    static void incStartCount(Context context) {
        int count = CommonUtilities.getStartCount(context);
        count += 1;
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_START_COUNT, count);
        editor.apply();
    }

    static String getInstanceId(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String id = prefs.getString(PROPERTY_INSTANCE_ID, "");
        return id;
    }
    static void storeInstanceId(Context context, String id) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_INSTANCE_ID, id);
        editor.apply();
    }

    /**
     * Parses the stored JSON array text. Any text that does not parse, including the empty
     * default, prints a stack trace and returns null, so callers receive null rather than an empty
     * array.
     */
    static JSONArray getDevices(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String devs = prefs.getString(PROPERTY_DEVICES, "");


        JSONArray json = null;
        try {
            json = new JSONArray(devs);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Stores the array as its JSON text, the form getDevices parses back; failures are only
     * printed.
     */
    static void storeDevices(Context context, JSONArray devs) {
        try {
            final SharedPreferences prefs = CommonUtilities.getPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_DEVICES, devs.toString());
            editor.apply();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * versionName, or an empty string if looking up this package fails.
     */
    public static String getVersion(Context mContext) {
        String version = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    /**
     * Tries sources in turn and keeps the first that is not null: the telephony device id, then
     * the Wi-Fi MAC address, then the model name.
     */
    public static String getDeviceUniqId(Context mContext) {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String devid = null;

        devid = mTelephonyMgr.getDeviceId();
        if (devid == null) {
            WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            devid = wifiInf.getMacAddress();
        }
        if (devid == null) {
            devid = Build.MODEL;
        }
        return devid;
    }
    static void storeDeviceId(Context context, String deviceId) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_DEVICEID, deviceId);
        editor.apply();
    }

    static String getDeviceId(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String devid = prefs.getString(PROPERTY_DEVICEID, "");
        return devid;
    }
    static String getFBID(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String id = prefs.getString(PROPERTY_FACEBOOK_ID, "");
        return id;
    }
    static void storeFBID(Context context, String id) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_FACEBOOK_ID, id);
        editor.apply();
    }

    static String getUserId(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String id = prefs.getString(PROPERTY_USER_ID, "");
        return id;
    }

    static void storeUserId(Context context, String id) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_USER_ID, id);
        editor.apply();
    }
    /**
     * Reads the preference only while the cache is empty; when the stored email is also empty,
     * every call reads the preferences again.
     */
    static String getUserEmail(Context context) {
        String ret;
        if("".equals(CommonUtilities.email)) {
            final SharedPreferences prefs = CommonUtilities.getPreferences(context);
            CommonUtilities.email = prefs.getString(PROPERTY_USER_EMAIL, "");
            ret = CommonUtilities.email;
        } else {
            ret = CommonUtilities.email;
        }
        return ret;
    }

    /**
     * Updates both the preference and the cache, so getUserEmail sees the new value at once.
     */
    static void storeUserEmail(Context context, String email) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_USER_EMAIL, email);
        editor.apply();
        CommonUtilities.email = email;
    }
    static void storePendingInvite(Context context, String hash) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_PENDING_INVITE, hash);
        editor.apply();
    }
    static String getPendingInvite(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String hash = prefs.getString(PROPERTY_PENDING_INVITE, "");
        return hash;
    }



    /**
     * An empty salt makes signRequest send requests unsigned.
     */
    static String getSalt(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String salt = prefs.getString(PROPERTY_SALT, "");
        return salt;
    }

    static void storeSalt(Context context, String salt) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_SALT, salt);
        editor.apply();
    }
    static String getRegistrationId(Context context) {
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        return registrationId;
    }
    /**
     * Returns versionCode; a failed lookup of the app's own package is rethrown as an unchecked
     * exception.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    static void storeRegistrationId(Context context, String regId) {
        // The versionCode goes into the same editor as the id, so both are applied together.
        final SharedPreferences prefs = CommonUtilities.getPreferences(context);
        int appVersion = CommonUtilities.getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Collects the names of accounts whose type equals com.google, ignoring case. If reading
     * accounts throws SecurityException, a toast is shown and the list comes back empty.
     */
    static ArrayList<String> getAccounts(Context context) {
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        ArrayList<String> accountList = new ArrayList<>();

        try {
            Account[] list = manager.getAccounts();

            for (Account account : list) {
                if (account.type.equalsIgnoreCase("com.google")) {
                    accountList.add(account.name);
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(context.getApplicationContext(),
                    String.format("Cannot get accounts"),
                    Toast.LENGTH_SHORT).show();
        }

        return accountList;
    }
    /**
     * Same filter as getAccounts but stops at the first match; null when no account matches or
     * reading accounts fails.
     */
    static String getFirstAccount(Context context) {
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        String gmail = null;

        try {
            Account[] list = manager.getAccounts();

            for (Account account : list) {
                if (account.type.equalsIgnoreCase("com.google")) {
                    gmail = account.name;
                    break;
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(context.getApplicationContext(),
                    String.format("Cannot get accounts"),
                    Toast.LENGTH_SHORT).show();
        }

        return gmail;
    }


    /**
     * Start background data download from server
     * @param context Current context
     */
    public static void startUpdateThread(Context context) {
        // The list request is signed here, before the task starts, with the salt and id stored at
        // that moment.
        String url = CommonUtilities.signRequest("action=list", context);
        UpdateThread ut = new UpdateThread(url, context);
        ut.execute();
    }

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Sent as a broadcast, so every receiver registered for DISPLAY_MESSAGE_ACTION gets the
        // text under EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    static void log(String message) {
        Log.d(TAG, message);
    }
    static void log(Exception e) {
        CommonUtilities.log(e.toString());
    }

    /**
     * Display popup dialog and invite contact
     */
    static void inviteContact(final Context context, Uri uri) {
        String contactName;
        final String contactId;
        // Reads the display name and _ID from the first row of uri, so uri must resolve to a
        // Contacts row, as the contactUri rebuilt by BadgeActivity does.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        cursor.close();

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.popup);
        dialog.setTitle("Invite via...");
        LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.items);

        // Final copy for the listeners. Each listener sends InviteTask a three-item list: kind
        // ("email" or "phone"), destination and contact name.
        final String contactName2 = contactName;
        View.OnClickListener sendEmail = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String dst = ((Button)view).getTag().toString();
                ArrayList<String> d = new ArrayList<String>();
                d.add("email");
                d.add(dst);
                d.add(contactName2);
                new InviteTask(context).execute(d, null, null);
            }
        };
        View.OnClickListener sendSMS = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String dst = ((Button)view).getTag().toString();
                ArrayList<String> d = new ArrayList<String>();
                d.add("phone");
                d.add(dst);
                d.add(contactName2);
                new InviteTask(context).execute(d, null, null);
            }
        };

        // As in BadgeActivity.shareText, num counts the buttons and btn keeps the last one, so a
        // single destination is invited without showing the dialog.
        int num = 0;
        Button btn = null;
        // Not reset between the email and phone loops, so the first phone is also compared against
        // the last email.
        String oldvalue = "";

        // emails
        cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId},	null);
        cursor.moveToFirst();
        int i;
        for (i = 0; i < cursor.getCount(); i++) {
            String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
            // Only a value equal to the row before it is skipped; duplicates that are not adjacent
            // each get a button.
            if(!email.equals(oldvalue)) {
                btn = new Button(context, null, android.R.attr.borderlessButtonStyle);
                btn.setText(email);
                btn.setTag(email);
                btn.setOnClickListener(sendEmail);
                ll.addView(btn);
                oldvalue = email;
                num++;
            }
            cursor.moveToNext();
        }
        cursor.close();

        // phones
        cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?", new String[]{contactId}, null);
        cursor.moveToFirst();
        for (i = 0; i < cursor.getCount(); i++) {
            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
            if(!phone.equals(oldvalue)) {
                btn = new Button(context, null, android.R.attr.borderlessButtonStyle);
                btn.setText(phone);
                btn.setTag(phone);
                btn.setOnClickListener(sendSMS);
                ll.addView(btn);
                oldvalue = phone;
                num++;
            }
            cursor.moveToNext();
        }
        cursor.close();

        // With no destinations neither branch runs, and no dialog appears.
        if(num >1) {
            dialog.show();
        } else if(btn != null) {
            btn.performClick();
        }
    }

    /**
     * Returns the location field of the Splice application object without querying any provider;
     * BadgeActivity.buttonShareOnce handles a null result.
     */
    static Location getCurrentLocation(Context context) {
        final Splice splice = (Splice) context.getApplicationContext();
        Location location = splice.location;
        return location;
    }
}
