/*
 * Asks the server, through a signed request, to create an invite for one contact, then opens an
 * email or SMS composer with the download link and an invite link ending in the token the server
 * returns. The single parameter list must hold service, remote id and name in that order.
 * doInBackground stores these values in fields so that onPostExecute, running on the UI thread,
 * can pick the composer and the recipient.
 */
package by.dorrovo.splice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

class InviteTask extends AsyncTask<ArrayList<String>, Void, String>{
	private String service;
	private String remoteid;
	private String name;
	private Context mContext;
	public InviteTask(Context context){
		mContext = context;
	}
    @Override
    protected String doInBackground(ArrayList<String>... params) {
    	ArrayList<String> in = params[0];
    	service = in.get(0);
    	remoteid = in.get(1);
    	name = in.get(2);
		HttpResponse response = 
			Http.get(
	   			CommonUtilities.signRequest(
	   				String.format(
	   					"action=invite&service=%s&remoteid=%s&name=%s",
	   					URLEncoder.encode(service),
	   					URLEncoder.encode(remoteid),
	   					URLEncoder.encode(name)
	   				),
	   				mContext
	   			)
	   		);
    	// The raw body becomes the result that onPostExecute receives.
    	return response.getData();
    }
    
    @Override
    protected void onPostExecute(String result) {   
    	// The server answers with an empty body when this contact already has an invite.
    	if (result.isEmpty()) {
    		Toast.makeText(mContext.getApplicationContext(), "This contact is already invited", Toast.LENGTH_SHORT).show();
    	}
    	else {
    		// Only the "email" and "phone" services open a composer; any other service shows
    		// nothing.
    		if ("email".equals(service)) {
    			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+remoteid));
    			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Splice!");
    			emailIntent.putExtra(
    				Intent.EXTRA_TEXT, 
    				"Share your location with friends: http://splice.example/Splice.apk\n" +
    				"Accept invite after install: http://splice.example/invite/"+result);
    			mContext.startActivity(Intent.createChooser(emailIntent, "Invite..."));
    		}
    		if ("phone".equals(service)) {
    			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+remoteid));
    			smsIntent.putExtra(
    				"sms_body", 
    				"Share your location! Download application http://splice.example/Splice.apk then accept invite " + 
    				"http://splice.example/invite/"+result
    			);
	        	mContext.startActivity(Intent.createChooser(smsIntent, "Invite..."));
    		}
    	}
    }
}
