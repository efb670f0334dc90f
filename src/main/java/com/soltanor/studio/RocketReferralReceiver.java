/*
 * Records an app-install referrer and a device identifier, then reports both to a fixed server.
 * onReceive takes the "referrer" extra and stores it, together with RocketUtils.getSysId's
 * identifier, in the "PREFS_NAME_ROCKET" preferences, then posts them as JSON on a background
 * thread. Static helpers let activities read those same keys back. id() keeps a separate random
 * UUID in its own preferences file, which getSysId falls back to. Every failure is swallowed, so
 * the broadcast never throws.
 */
package com.soltanor.studio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RocketReferralReceiver extends BroadcastReceiver {
	private static final String SERVER_URL = "http://referral-server.example:8080/Rocket/install";

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			// getExtras() returns null when the intent has no extras; the resulting exception
			// lands in the empty catch, and nothing is stored or sent.
			String referer = intent.getExtras().getString("referrer");
			SharedPreferences myPrefs = context.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);
			if(!isBlank(referer))
			{
				myPrefs.edit().putString("referrerString", referer).commit();
			}
			
			String clientID = RocketUtils.getSysId(context);
			// client_id is overwritten on every broadcast, so getDeviceID later returns this value
			// instead of generating a UUID.
			myPrefs.edit().putString("client_id", clientID).commit();
			
			sendData(context, myPrefs.getString("referrerString", ""));
		}
		catch(Exception e)
		{
			
		}		
	}
	
	/**
	 * The JSON and entity are built on the calling thread, so their exceptions reach onReceive's
	 * catch; only the network exchange runs on the new thread.
	 */
	private void sendData(Context context, String referrer) throws JSONException, UnsupportedEncodingException {
		if (isBlank(SERVER_URL)) {
			return;
		}

		JSONObject jo = new JSONObject();

		jo.put("client_id", RocketUtils.getSysId(context));
		jo.put("referrer", referrer);

		final StringEntity output = new StringEntity(jo.toString());

		// onReceive runs on the main thread, where network access throws
		// NetworkOnMainThreadException, so the POST needs its own thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(SERVER_URL);
					httppost.setEntity(output);
					httppost.addHeader("Accept", "application/json");
					httppost.addHeader("Content-type", "application/json");

					
					BasicHttpParams params = new BasicHttpParams();
					// The params object is attached before the timeouts are set; because the
					// request holds the same object, the 15 s connect and 10 s read limits still
					// apply.
					httppost.setParams(params);
					HttpConnectionParams.setConnectionTimeout(params, 15000);
					HttpConnectionParams.setSoTimeout(params, 10000);
					
					HttpResponse response = client.execute(httppost);
					// A null response maps to status 0, so it takes the non-200 path.
					int status = (response == null) ? 0 : response.getStatusLine().getStatusCode();
					if (status == HttpStatus.SC_OK) {
						// The body is read only to consume the entity; the returned text is
						// discarded.
						EntityUtils.toString(response.getEntity());
					}
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}
		});

		thread.start();
	}
	
	/**
	 * Whitespace-only counts as blank, e.g. "  " trims to "" and gives true.
	 */
	public boolean isBlank(String str) {
		return (str == null) || ("".equals(str.trim()));
	}
	
	public static String getReferer(Activity activity)
	{
		SharedPreferences myPrefs = activity.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);
		// Defaults to "others", while RocketUtils.getCPNameFromReferer reads the same key with a
		// default of "".
		return myPrefs.getString("referrerString", "others");
	}
	
	public static String getDeviceID(Activity activity)
	{
		SharedPreferences myPrefs = activity.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);
		String deviceId = myPrefs.getString("client_id", "");
		// If onReceive never stored an identifier, a UUID is generated, committed and read back,
		// so later calls return the same value.
		if(deviceId == null || deviceId.isEmpty())
		{
			myPrefs.edit().putString("client_id", UUID.randomUUID().toString()).commit();
			deviceId = myPrefs.getString("client_id", "");
		}
		return deviceId;
	}
	
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String uniqueID = null;
	/**
	 * Synchronized so that concurrent first calls create only one UUID. The value is cached in a
	 * static field for the life of the process and persisted, so it also survives restarts.
	 */
	public synchronized static String id(Context context) {
	    if (uniqueID == null) {
	        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
	        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
	        if (uniqueID == null) {
	            uniqueID = UUID.randomUUID().toString();
	            SharedPreferences.Editor editor = sharedPrefs.edit();
	            editor.putString(PREF_UNIQUE_ID, uniqueID);
	            editor.commit();
	        }
	    }
	    return uniqueID;
	}
}
