/*
 * Badge screen for one phone contact, opened with a contact URI in its intent. On resume it loads
 * the contact's email addresses and phone numbers into the shared emails and phones lists. If any
 * of those emails belongs to a stored friend, it hands over to ContactActivity and closes;
 * otherwise it shows the badge titled with the contact's name. Its buttons invite the contact,
 * share a server-issued web link for a number of hours, or share the current position once. The
 * share buttons go through shareText, which lets the user pick one of the loaded destinations and
 * then sends through shareWith.
 */
package by.dorrovo.splice;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Shows badge popup menu
 */
public class BadgeActivity extends FragmentActivity {

    /**
     * Set in onResume to the Contacts content URI rebuilt from the contact id, and handed to
     * inviteContact by the invite button.
     */
    private Uri contactUri;
    /**
     * Filled in onResume from the contact's Email rows, with a value dropped only when it repeats
     * the row before it; shareText turns each entry into a destination button.
     */
    private ArrayList<String> emails;

    private ArrayList<String> phones;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badge);
    }

    public void buttonInvite(View v) {
        CommonUtilities.inviteContact(this, contactUri);
    }

    public void buttonShareTimeout(View v) {
        // The typed text goes into the query unchanged as the hours value: "2" gives
        // action=weblink&hours=2, and signRequest then adds the endpoint and, when possible, the
        // hash and id.
        String timeout = ((EditText) findViewById(R.id.timeout)).getText().toString();
        String url = CommonUtilities.signRequest(String.format("action=weblink&hours=%s", timeout), this);
        AsyncHttp.get(url, new AsyncHttpResponse() {
            @Override
            public void response(HttpResponse response) {
                // Only code 200 counts as success; the trimmed body is the link placed into the
                // shared text.
                if(response.getCode() == 200) {
                    shareText("View my location here: " + response.getData().trim());
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Cannot get web link. Please try later.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void buttonShareOnce(View v) {
        // Reads the location held by the application object; null there means nothing to share,
        // and a toast is shown instead.
        Location location = CommonUtilities.getCurrentLocation(this);
        if(location != null) {
            String lat = String.valueOf(location.getLatitude());
            String lon = String.valueOf(location.getLongitude());
            String text = String.format("%s @ %s,%s (http://osm.org/?mlat=%s&mlon=%s&zoom=17)",
                    "I am", lat, lon, lat, lon);
            shareText(text);
        } else {
            Toast.makeText(getApplicationContext(),
                    "Cannot aquire your location",
                    Toast.LENGTH_SHORT).show();
        }

    }
    public void shareWith(String remoteid, String text) {
        // Any destination containing @ is sent as email through a mailto chooser with a fixed
        // subject. Everything else is treated as a phone number and sent through smsto, with the
        // text in sms_body.
        if(remoteid.contains("@")) {
            // email
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"+remoteid));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Splice!");
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(emailIntent, "Invite..."));
        } else {
            // phone
            Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:"+remoteid));
            smsIntent.putExtra("sms_body", text);
            startActivity(Intent.createChooser(smsIntent, "Invite..."));
        }

    }
    public void shareText(final String text) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup);
        dialog.setTitle("Send via...");
        LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.items);

        // Each button's tag holds its destination, so this one listener serves every email and
        // phone button. After handing the text off it closes the dialog and ends the activity.
        View.OnClickListener send = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String dst = ((Button)view).getTag().toString();
                shareWith(dst, text);
                finish();
            }
        };

        // num counts the buttons and btn keeps the last one created, so the choice below can skip
        // the dialog when there is only one destination.
        int num = 0;
        Button btn = null;
        for(String email: emails) {
            btn = new Button(this);
            btn.setText(email);
            btn.setTag(email);
            btn.setOnClickListener(send);
            ll.addView(btn);
            num++;
        }
        for(String phone: phones) {
            btn = new Button(this);
            btn.setText(phone);
            btn.setTag(phone);
            btn.setOnClickListener(send);
            ll.addView(btn);
            num++;
        }
        // With two or more destinations the dialog is shown and the method returns, leaving the
        // activity open until a button is pressed. With exactly one, that button is clicked
        // directly, which shares the text and finishes. With none, the activity finishes without
        // sharing.
        if(num >1) {
            dialog.show();
            return;
        } else if(btn != null) {
            btn.performClick();
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the activity was started with a data URI; otherwise the lists are not
        // built here and the title is left unchanged.
        if(getIntent().getData() != null) {
            contactUri = getIntent().getData();
            // lookup contact's name
            Cursor cursor = getContentResolver().query(getIntent().getData(), null, null, null, null);
            cursor.moveToFirst();

            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
            cursor.close();

            emails = new ArrayList<String>();
            phones = new ArrayList<String>();

            cursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId},	null);
            // A value is skipped only when it equals the row just before it, so duplicates that
            // are not adjacent in cursor order are both kept.
            String oldvalue = "";
            cursor.moveToFirst();
            int i;
            for (i = 0; i < cursor.getCount(); i++) {
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                if(!email.equals(oldvalue)) {
                    emails.add(email);
                    oldvalue = email;
                }
                cursor.moveToNext();
            }
            cursor.close();

            cursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?", new String[]{contactId}, null);
            // Reset so that the first phone is not compared against the last email.
            oldvalue = "";
            cursor.moveToFirst();
            for (i = 0; i < cursor.getCount(); i++) {
                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                if(!phone.equals(oldvalue)) {
                    phones.add(phone);
                    oldvalue = phone;
                }
                cursor.moveToNext();
            }
            cursor.close();

            // Scans every stored friend row. The first one whose email is among this contact's
            // emails opens ContactActivity with that row's _id, and this activity finishes before
            // any title is set.
            cursor = getContentResolver().query(FriendsProvider.FRIEND_CONTENT_URI, null, null, null, null);

            cursor.moveToFirst();
            for (i = 0; i < cursor.getCount(); i++) {
                String email = cursor.getString(cursor.getColumnIndex("email"));
                if (emails.contains(email)) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    Intent intent = new Intent(this, ContactActivity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                    cursor.close();
                    finish();
                    return;
                }
                cursor.moveToNext();
            }
            cursor.close();

            setTitle(contactName);

        }


    }
}
