/*
 * Runs first on launch: it saves any invite code from an opened link, asks for runtime permissions
 * on Android M and later, then either offers device accounts for registration or goes straight on.
 * Registering by email stores the server-issued ids and calls close(). close() makes sure the
 * server has accepted a Firebase push token before it opens MainActivity. When no token is ready
 * yet, close() shows a progress dialog and waits for the "regIdAcquired" broadcast, whose receiver
 * calls close() again. The dialog in pd is shared by the account click, the registration reply,
 * the waiting state and the receiver.
 */
package by.dorrovo.splice;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends ActionBarActivity {
	/**
	 * Application context, kept for CommonUtilities storage calls, including those made from async
	 * callbacks.
	 */
	private Context context;
	private ProgressDialog pd = null;
	private boolean pushReceived = false;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		context = getApplicationContext();
		
		// Registered before anything can call close(), so a token that arrives while the waiting
		// dialog is up still reaches close(); it is unregistered in onDestroy.
		registerReceiver(pushReceiver, new IntentFilter("regIdAcquired"));
	
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    if (Intent.ACTION_VIEW.equals(action)) {
		    String invite = intent.getData().toString();
		    // Only the last five characters of the link are kept as the invite code, e.g. a link
		    // ending in /ab12c stores "ab12c"; close() later sends it to the server.
		    invite = invite.substring(invite.length() - 5);
		    CommonUtilities.storePendingInvite(context, invite);
	    }		
		
		// On M and later the account buttons are built only after the permission dialog returns,
		// through onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions();
		} else {
			populateButtons();
		}
	}

	private void populateButtons() {
		int startCount = CommonUtilities.getStartCount(context);
		String userId = CommonUtilities.getUserId(context);
		
		// Registration is offered when no user id is stored or when the start count is still zero;
		// close() increments that count only on its way to MainActivity.
		if (userId.isEmpty() || startCount == 0) {
			ArrayList<String> accounts = CommonUtilities.getAccounts(context);
			LinearLayout ll = (LinearLayout)findViewById(R.id.googleAccounts);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT
			);
			
			// One listener serves every button; the button's label is the account email that gets
			// registered.
			View.OnClickListener l = new View.OnClickListener() {
				@Override public void onClick(View view) {
					String email = ((Button)view).getText().toString();
					pd = ProgressDialog.show(SplashActivity.this, "", "Loading. Please wait...", true);
					sendRegistrationToServer(email);
				}
			};
			
			for (String account : accounts) {
				Button btn = new Button(SplashActivity.this);
				btn.setText(account);
				btn.setOnClickListener(l);				
				ll.addView(btn, lp);
				// With exactly one account its button is clicked at once, so registration starts
				// without user input.
				if (accounts.size() == 1) btn.performClick();
			}
		} else {
			if (!userId.isEmpty() && startCount > 0) close();
		}		
	}
	
    /**
     * Adds the permission unconditionally and returns true, so in requestPermissions the negated
     * checks never add a label to permissionsNeeded.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
    	permissionsList.add(permission); 
        return true;
    }
    	
	/**
	 * Builds the account list whatever the user granted or denied; grantResults is not examined.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		populateButtons();
	}
	
	private void requestPermissions() {
		List<String> permissionsNeeded = new ArrayList<String>();
		List<String> permissionsList = new ArrayList<String>();
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
		  permissionsNeeded.add("GPS");
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
		  permissionsNeeded.add("GPS");
		if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
		  permissionsNeeded.add("Read Contacts");
		if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS))
		  permissionsNeeded.add("Get Device Account");
		if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
		  permissionsNeeded.add("Read Device State");			
		
		// permissionsList holds all five permissions here and permissionsNeeded is empty, so
		// exactly one request with code 123 is made and its answer arrives in
		// onRequestPermissionsResult.
		if (permissionsList.size() > 0) {
		   if (permissionsNeeded.size() > 0) {
		     ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 123);
		   }
		   ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 123);
		   return;		
		}
	}
	
	/**
	 * Reports the push token with device model and id in a signed request; on 200 the token is
	 * stored as the registration id and close() runs again, now taking its second branch,
	 * otherwise an empty id is stored and the activity finishes.
	 */
	private void sendTokenToServer(final String token) {
		String request = String.format("action=token&token=%s&device=%s&deviceid=%s", token, URLEncoder.encode(Build.MODEL), CommonUtilities.getDeviceUniqId(this));
        request = CommonUtilities.signRequest(request, this);
        AsyncHttp.get(request, new AsyncHttpResponse() {
        	public void response(HttpResponse response) {
        		CommonUtilities.storeRegistrationId(SplashActivity.this, response.getCode() == 200 ? token : "");
        		if (response.getCode() == 200) {
        			close();
    			} else {
                    finish();
    			}
            }
        });
	}	
	
	private void sendRegistrationToServer(final String email) {
		sendRegistrationToServer("email", email, "");
	}
	
	/**
	 * Registers this device for the given account at API_ENDPOINT; the reply body is expected as
	 * three space-separated fields: instance id, salt and user id, e.g. "17 x9f 42".
	 */
	private void sendRegistrationToServer(final String service, final String userId, final String displayName) {
		String request = String.format("%s?action=register2&device=%s&deviceid=%s&version=%s&service=%s&remoteid=%s&displayname=%s", 
				CommonUtilities.API_ENDPOINT, URLEncoder.encode(Build.MODEL), CommonUtilities.getDeviceUniqId(this), CommonUtilities.getVersion(this),
				service, URLEncoder.encode(userId), URLEncoder.encode(displayName));
        AsyncHttp.get(request, new AsyncHttpResponse() {
        	public void response(HttpResponse response) {
        		// pd is the dialog opened by the account button click, which is the only path into
        		// this method.
        		pd.dismiss();
        		if (response.getCode() == 200) {
	                String[] r = response.getData().trim().split(" ");
	                // Ids are stored only for a three-field reply, but the email is stored and
	                // close() runs for any 200 reply; a non-200 reply leaves the activity on the
	                // account list.
	                if (r.length == 3) {
	                	CommonUtilities.storeInstanceId(SplashActivity.this, r[0]);
	                	CommonUtilities.storeSalt(SplashActivity.this, r[1]);
	                	CommonUtilities.storeUserId(SplashActivity.this, r[2]);
	                }
	                CommonUtilities.storeUserEmail(SplashActivity.this, userId);
	        		close();
                }
        	}                
        }); 	
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			CommonUtilities.log("Broadcast received");
			// pd may be the registration dialog or the waiting dialog from close(); it is null
			// only if neither has been shown.
			if (pd != null) 
				pd.dismiss();
			pushReceived = true;
			// close() waits for the token once the account is registered; now it can go on.
			if (!CommonUtilities.getUserId(context).isEmpty())
				close();
		}
	};

	@Override public void onDestroy() {
		// unregisterReceiver throws when the receiver is not registered; the exception is ignored
		// so teardown always reaches super.onDestroy().
		try {
			unregisterReceiver(pushReceiver);
		} catch (Exception e) {   
		}
		
		super.onDestroy();
	}
	
	private void close() {		
		// An empty stored registration id means the server has not yet accepted a push token.
		if ("".equals(CommonUtilities.getRegistrationId(SplashActivity.this))) {		
			// getToken() can return null while Firebase is still fetching the token.
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();
	
			if (refreshedToken != null && !"".equals(refreshedToken)) {
				sendTokenToServer(refreshedToken);
			} else {
				// Cancelling the waiting dialog ends the activity; otherwise pushReceiver calls
				// close() when the token arrives.
				pd = ProgressDialog.show(SplashActivity.this, "", "Регистрация на сервере...", true, true, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							 	SplashActivity.this.finish();	
							}
						});	
			}
		} else {
			// Counted only once a registration id exists, so populateButtons skips the account
			// list on later launches.
			CommonUtilities.incStartCount(this);
			final String invite = CommonUtilities.getPendingInvite(this);

    		if (invite.isEmpty()) {
    			Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
    		} else {
				// A pending invite is sent for acceptance first and is cleared only on a 200
				// reply, so a failed attempt is retried on the next start; MainActivity opens
				// either way.
				String request = String.format("action=accept&invite=%s", invite);
        		request = CommonUtilities.signRequest(request, context);
                AsyncHttp.get(request, new AsyncHttpResponse() {
                    public void response(HttpResponse response) {
                    	if (response.getCode() == 200) {
                    		Toast.makeText(getBaseContext(), "Invitation accepted", Toast.LENGTH_SHORT).show();
                    		CommonUtilities.storePendingInvite(context, "");
                    	} 
            			Intent i = new Intent(SplashActivity.this, MainActivity.class);
            	        startActivity(i);
            	        finish();
                    }
                });    			
    		}
		}        
    }
}
