/*
 * Exercises the plug-in under Robolectric in the order an engine would: the install-referrer
 * broadcast comes first, then every read. The receiver must have run, and its background thread
 * must have finished, before the getters are called; otherwise they report the values from before
 * any install. The share call is checked through the intent Robolectric records instead of a real
 * chooser.
 */
package com.soltanor.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: it plays the game engine's part, which is not rebuilt here; Robolectric hosts the plug-in.
 * The Play Store's install-referrer broadcast brings -Dreferrer, then each plug-in call prints what the engine gets.
 * Start: mvn test -Dtest=EngineExample -Dreferrer=utm_source=promo
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Snapshot of the live threads, so that only threads created by the broadcast are joined
		// afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Without -Dreferrer, System.getProperty gives null and the broadcast carries a null
		// referrer extra.
		activity.getApplicationContext().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", System.getProperty("referrer")));
		// Robolectric queues the broadcast on the paused main looper, so onReceive runs only when
		// the looper is idled here.
		shadowOf(Looper.getMainLooper()).idle();
		// The join waits at most 30 seconds per thread, so a post that hangs delays the run but
		// cannot block it forever; only default-named threads are matched.
		for (Thread post : Thread.getAllStackTraces().keySet())
		{
			// the receiver posts on a plain new thread of its own: let it finish
			if (!before.contains(post) && post.getName().startsWith("Thread-")) post.join(30000);
		}
		// The host activity's own package is the one whose version name and code are read.
		String game = activity.getPackageName();
		System.out.println("getReferer: " + RocketReferralReceiver.getReferer(activity));
		System.out.println("getDeviceID: " + RocketReferralReceiver.getDeviceID(activity));
		System.out.println("id: " + RocketReferralReceiver.id(activity));
		System.out.println("getSysId: " + RocketUtils.getSysId(activity));
		// PluginTest expects a null path to yield "others".
		System.out.println("getCPFromRawFile: " + RocketUtils.getCPFromRawFile(activity, null));
		System.out.println("getCPNameFromReferer: " + RocketUtils.getCPNameFromReferer(activity));
		System.out.println("getAccountName: " + RocketUtils.getAccountName(activity));
		System.out.println("getLanguage: " + RocketUtils.getLanguage(activity));
		System.out.println("getCountry: " + RocketUtils.getCountry(activity));
		System.out.println("getVersionName: " + RocketUtils.getVersionName(activity, game));
		System.out.println("getVersionCode: " + RocketUtils.getVersionCode(activity, game));
		RocketUtils.share(activity, "Space Shooter", "Play with me", "Share with");
		// share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent, so both are
		// printed.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		System.out.println("share: " + chooser.toUri(0) + " of " + ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).toUri(0));
	}
}
