/*
 * Static helpers for sharing text, reading a text asset, and looking up the stored referrer,
 * account, locale and package details. getSysId builds the identifier that RocketReferralReceiver
 * stores and sends, and falls back to RocketReferralReceiver.id when the telephony lookup throws.
 * Most methods catch every exception and return a default ("", "Unknown", 0 or an empty
 * PackageInfo) rather than failing.
 */
package com.soltanor.studio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Method;

public class RocketUtils {
	private static String	GOOGLE_ACCOUNT_TYPE		= "com.google";
	
	public static void share(Activity activity, String sTitle, String sDesc, String sShareTitle)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The flag lets the target activity be cleared when the task is reset from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT, sTitle);
        intent.putExtra(Intent.EXTRA_TEXT, sDesc);

        activity.startActivity(Intent.createChooser(intent, sShareTitle));
	}

	/**
	 * Opens a path inside the assets folder, not res/raw; "raw/cp" is used when the name is null
	 * or empty.
	 */
	public static String getCPFromRawFile(Activity activity, String cpFileName)
	{
		String fileName = "raw/cp";
		if (cpFileName != null && !cpFileName.equals("")) fileName = cpFileName;
		try (InputStream is = activity.getAssets().open(fileName))
		{
			// The buffer is sized from available(), and the bytes are decoded with the platform
			// default charset. Any failure, such as a missing file, is logged and gives "".
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			return new String(buffer);
		}
		catch (Exception e)
		{
			Log.e("Poker Plugin", e.getMessage());
		}

		return "";
	}
	
	/**
	 * Same body as the Activity overload, for callers that hold only a Context.
	 */
	public static String getCPFromRawFile(Context context, String cpFileName)
	{
		String fileName = "raw/cp";
		if (cpFileName != null && !cpFileName.equals("")) fileName = cpFileName;
		try (InputStream is = context.getAssets().open(fileName))
		{
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			return new String(buffer);
		}
		catch (Exception e)
		{
			Log.e("Poker Plugin", e.getMessage());
		}

		return "";
	}

	public static String getCPNameFromReferer(Activity activity) 
	{
		SharedPreferences myPrefs = activity.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);
		// Reads the key RocketReferralReceiver.onReceive writes; gives "" when no referrer was
		// ever stored.
		return myPrefs.getString("referrerString", "");
	}

	public static String getAccountName(Activity activity)
	{
		AccountManager accountManager = AccountManager.get(activity);
		Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);

		// An account named "" is skipped; the first other account's name is returned as it is, and
		// "Unknown" is returned when no account of this type exists.
		for (int i = 0; i < accounts.length; i++)
		{
			if (accounts[i].name != null && accounts[i].name.equals("")) continue;
			return accounts[i].name;
		}

		return "Unknown";

	}
	
	public static String getLanguage(Context context)
	{
		// Two-letter codes from the configuration locale, e.g. "en" here and "US" from getCountry;
		// country may be "".
		return context.getResources().getConfiguration().locale.getLanguage();
	}
	
	public static String getCountry(Context context)
	{
		return context.getResources().getConfiguration().locale.getCountry();
	}

	public static String getSysId(Context context)
	{
		try
		{
			// getDeviceId needs the phone-state permission; a SecurityException, or a null
			// service, goes to the catch and ends at the UUID fallback.
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceid = tel.getDeviceId();
			if (deviceid == null || deviceid.equals(""))
			{
				// No IMEI available: fall back to the hardware serial number
				@SuppressWarnings("rawtypes")
				Class c = Class.forName("android.os.SystemProperties");
				Method m = c.getMethod("get", String.class);
				// Calls the static get through reflection, where the receiver argument is ignored.
				// If the property is unset the result is "", giving for example "android--M" for
				// model M, and is not replaced by the fallback.
				deviceid = (String) m.invoke(c, "ro.serialno");
				Log.d("unity", "- getSysId() - get from class for name");
			}

			String sysid = "android-" + deviceid + "-" + Build.MODEL;
			Log.d("unity", "------------------------------------------------------------------------");
			Log.d("unity", " - getSysId() - sysid: " + sysid);
			Log.d("unity", "------------------------------------------------------------------------");

			return sysid;
		}
		catch (Exception ex)
		{

		}
		// Reached only when something above threw.
		return RocketReferralReceiver.id(context);
	}

	public static PackageInfo getPackageInfo(Context context, String packagename)
	{
		try
		{
			// Flags 0 request no extra fields. An unknown package is caught and yields an empty
			// PackageInfo.
			return context.getPackageManager().getPackageInfo(packagename, 0);
		}
		catch (Exception e)
		{
		}
		return new PackageInfo();
	}

	public static String getVersionName(Context context, String packagename)
	{
		try
		{
			// For an unknown package this returns null from the empty PackageInfo, not "", because
			// no exception occurs.
			return getPackageInfo(context, packagename).versionName;
		}
		catch (Exception e)
		{
		}
		return "";
	}

	public static int getVersionCode(Context context, String packagename)
	{
		try
		{
			// An unknown package gives the empty PackageInfo's default versionCode of 0.
			return getPackageInfo(context, packagename).versionCode;
		}
		catch (Exception e)
		{
		}
		return 0;
	}
}
