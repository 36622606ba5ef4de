/*
 * Runs the game's billing calls on a Robolectric device in the order Unity's C# would make them,
 * and prints each return value, the device log and Unity's messages to standard output.
 */
package com.velladex.pw.loz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity on the Robolectric device, called as the game's C# would call it.
 * What Unity gets shows as "I/UnityPlayer: App method message"; the other lines are the device's log.
 * Run: mvn -q test -Dtest=Example (add -Dorder.api=URL to send the order to the order server's stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// With Robolectric's log sent to standard output, the UnityPlayer lines and the device log
		// appear as the run goes.
		ShadowLog.stream = System.out;
		// Keeps unbindService from calling onServiceDisconnected, which Robolectric does by
		// default and a real device does not.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		MainActivity app = MainActivityTest.start();

		app.AddProduct("");
		app.InitGooglePlay("uid=7");
		app.ShowProduct("[\"en.dqyy.daitan.a.006\",\"en.dqyy.daitan.b.030\"]");
		System.out.println("getProductDetailsList: " + app.getProductDetailsList("en.dqyy.daitan.a.006"));
		System.out.println("CurrentActivity: " + app.CurrentActivity());
		// Google Play is absent, so the details that it would have found are handed in as it hands them over.
		app.Purchase(MainActivityTest.productDetails("en.dqyy.daitan.a.006"), "uid=7");
		System.out.println("GetPurchasesRecord: " + app.GetPurchasesRecord());
		System.out.println("GetPurchasesHistoryRecord: " + app.GetPurchasesHistoryRecord());
		// orderInfo takes the form orderId;productId;purchaseToken;packageName, the same form the
		// paid-purchase test expects the order server to receive.
		app.callapi("uid=7", "GPA.3301;en.dqyy.daitan.a.006;tok-1;com.velladex.pw.loz");
		// Messages to Unity that were posted to the main looper are logged only once it is idled
		// here.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
	}
}
