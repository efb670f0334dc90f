/*
 * Unit tests for the plug-in's static helpers, each run against a Robolectric activity. Most tests
 * first seed a shadow: accounts, telephony, installed packages or locale qualifiers. They then
 * compare the helper's return value with what was seeded. The referrer test also runs a local HTTP
 * server that catches the receiver's JSON post. It checks that post against the
 * "PREFS_NAME_ROCKET" shared preferences and against later getter calls.
 */
package com.soltanor.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PluginTest
{
	/**
	 * The activity is only constructed, with no lifecycle calls, because the tests use it just as
	 * a Context; JUnit builds a new instance per test, and Robolectric resets shadow state between
	 * tests.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/**
	 * Delivers the broadcast synchronously by idling the main looper; any post the receiver makes
	 * on another thread may still be pending on return, which is why the test polls the queue.
	 */
	private void broadcast(String referrer)
	{
		activity.getApplicationContext().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installReferrerIsStoredAndPosted() throws Exception
	{
		LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/Rocket/install", exchange ->
		{
			// Each request body is queued; if nothing arrives within 30 seconds, poll gives null
			// and parsing it as JSON fails the test.
			posts.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			// Before any broadcast, the getters must return their defaults: "others" and an empty
			// string.
			assertEquals("others", RocketReferralReceiver.getReferer(activity));
			assertEquals("", RocketUtils.getCPNameFromReferer(activity));
			broadcast("utm_source=x");
			SharedPreferences prefs = activity.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);
			JSONObject post = new JSONObject(posts.poll(30, TimeUnit.SECONDS));
			assertEquals("utm_source=x", post.getString("referrer"));
			assertEquals(prefs.getString("client_id", null), post.getString("client_id"));
			assertEquals(post.getString("client_id"), RocketReferralReceiver.getDeviceID(activity));
			// With READ_PHONE_STATE revoked, a second, blank referrer must still post the same
			// stored client_id and must leave the stored "utm_source=x" untouched.
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
			broadcast(" ");
			assertEquals(prefs.getString("client_id", null), new JSONObject(posts.poll(30, TimeUnit.SECONDS)).getString("client_id"));
			assertEquals("utm_source=x", prefs.getString("referrerString", null));
			assertEquals("utm_source=x", RocketReferralReceiver.getReferer(activity));
			assertEquals("utm_source=x", RocketUtils.getCPNameFromReferer(activity));
		}
		finally
		{
			// Stopping in finally frees port 8080 even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void idsAreMadeOnceAndKept()
	{
		String deviceId = RocketReferralReceiver.getDeviceID(activity);
		// Parsing and reprinting through UUID requires the id to be a canonical lowercase
		// hyphenated UUID.
		assertEquals(deviceId, UUID.fromString(deviceId).toString());
		assertEquals(deviceId, RocketReferralReceiver.getDeviceID(activity));
		// For id only stability across calls is checked, not its format.
		assertEquals(RocketReferralReceiver.id(activity), RocketReferralReceiver.id(activity));
	}

	@Test
	public void shareStartsAChooser()
	{
		RocketUtils.share(activity, "subject", "text", "title");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("title", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		// Four fields are joined into one string, so a single assertion checks action, MIME type,
		// subject and text.
		assertEquals(Intent.ACTION_SEND + " text/plain subject text", send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cpFileIsReadFromTheAssets()
	{
		// A null path gives "others", and an absent asset gives an empty string rather than an
		// exception.
		assertEquals("others", RocketUtils.getCPFromRawFile(activity, null));
		assertEquals("", RocketUtils.getCPFromRawFile(activity, "raw/missing"));
	}

	@Test
	public void accountNameIsTheFirstGoogleAccount()
	{
		// An account of another type is ignored, giving "Unknown"; only a "com.google" account is
		// returned.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@other", "com.other"));
		assertEquals("Unknown", RocketUtils.getAccountName(activity));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@gmail.com", "com.google"));
		assertEquals("player@gmail.com", RocketUtils.getAccountName(activity));
	}

	/**
	 * The qualifiers set the locale to French (Canada), so the helpers must report "fr" and "CA".
	 */
	@Test
	@Config(qualifiers = "fr-rCA")
	public void languageAndCountryAreTheLocales()
	{
		assertEquals("fr CA", RocketUtils.getLanguage(activity) + " " + RocketUtils.getCountry(activity));
	}

	@Test
	public void sysIdNamesTheDeviceIdAndModel()
	{
		// The faked device id "35000" must appear between "android-" and the model name.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35000");
		assertEquals("android-35000-" + Build.MODEL, RocketUtils.getSysId(activity));
	}

	@Test
	public void versionsAreThoseOfTheInstalledPackage()
	{
		// The package is registered through the shadow package manager; an unknown package gives
		// null and 0 rather than throwing.
		PackageInfo game = new PackageInfo();
		game.packageName = "com.game.other";
		game.versionName = "2.1";
		game.versionCode = 21;
		shadowOf(activity.getPackageManager()).installPackage(game);
		assertEquals("2.1 21", RocketUtils.getVersionName(activity, "com.game.other") + " " + RocketUtils.getVersionCode(activity, "com.game.other"));
		assertNull(RocketUtils.getVersionName(activity, "com.game.missing"));
		assertEquals(0, RocketUtils.getVersionCode(activity, "com.game.missing"));
	}
}
