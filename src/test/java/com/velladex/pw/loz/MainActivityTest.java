/*
 * Drives MainActivity under Robolectric, where Google Play is absent and every billing call takes
 * its failure path, and checks what reaches Unity and the order server. Unity's side is read back
 * from the UnityPlayer log after idling the main looper. Answers that Play never gives are
 * injected by building ProductDetails through its hidden JSON constructor or by calling the
 * private purchase listener directly.
 */
package com.velladex.pw.loz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import orders.OrderServer;

/** Google Play is not on the Robolectric device: the real billing library answers 3 to a connection and -1 to the rest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void unbindLikeADevice() {
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its lifecycle work, such as
	 * the phone-state permission request, is done before a test gets it.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** What Unity got, each as "object method message", once the main looper has run what was posted to it. */
	static List<String> unityGot() {
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric clears ShadowLog between tests, so an index such as get(1) counts from the
		// first message of the current test.
		return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/** Product details as Google Play would hand them over. */
	static ProductDetails productDetails(String productId) throws Exception {
		// ProductDetails has no public constructor, so the one that parses Play's JSON is made
		// accessible and called.
		Constructor<ProductDetails> json = ProductDetails.class.getDeclaredConstructor(String.class);
		json.setAccessible(true);
		// A priceAmountMicros of 990000 is 0.99 in USD, which matches formattedPrice.
		return json.newInstance("{\"productId\":\"" + productId + "\",\"type\":\"inapp\",\"title\":\"Gems\",\"name\":\"Gems\","
				+ "\"description\":\"60 gems\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,"
				+ "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}");
	}

	static PurchasesUpdatedListener purchaseListener(MainActivity activity) throws Exception {
		// The field is looked up by name, so renaming it in MainActivity breaks these tests only
		// when they run.
		Field listener = MainActivity.class.getDeclaredField("purchasesUpdatedListener");
		listener.setAccessible(true);
		return (PurchasesUpdatedListener) listener.get(activity);
	}

	@Test
	public void startAsksForPhoneStateUnlessGranted() {
		// Robolectric records the request instead of showing a dialog, so the test can read back
		// the permission and the request code.
		PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), List.of(request.requestedPermissions));
		assertEquals(1232, request.requestCode);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Once the permission is granted, a fresh activity asks for nothing.
		assertNull(shadowOf(start()).getLastRequestedPermission());
	}

	@Test
	public void addProductAddsTheGamesProducts() {
		MainActivity activity = start();
		activity.AddProduct("");
		// Even with an empty argument, 23 fixed ids are added, from a.006 first to d.88 last.
		assertEquals(23, activity.productIdList.size());
		assertEquals("en.dqyy.daitan.a.006", activity.productIdList.get(0));
		assertEquals("en.dqyy.daitan.d.88", activity.productIdList.get(22));
	}

	@Test
	public void initGooglePlayTellsUnityTheConnectionResult() {
		start().InitGooglePlay("uid=7");
		// Code 3 is BILLING_UNAVAILABLE, which is passed on unchanged as OnInitializedResult.
		assertEquals(List.of("App OnInitializedResult 3"), unityGot());
	}

	@Test
	public void showProductQueriesOnlyAfterInitAndReconnectsWhenTheQueryFails() {
		MainActivity activity = start();
		activity.ShowProduct("[\"en.dqyy.daitan.a.006\",\"en.dqyy.daitan.b.030\"]");
		// Nothing reaches Unity before InitGooglePlay, so ShowProduct does not connect on its own.
		assertEquals(List.of(), unityGot());

		activity.InitGooglePlay("uid=7");
		activity.ShowProduct("[\"en.dqyy.daitan.a.006\",\"en.dqyy.daitan.b.030\"]");
		assertEquals(List.of("en.dqyy.daitan.a.006", "en.dqyy.daitan.b.030"), activity.productIdList);
		// The failed query (-1) brings a second connection attempt, so Unity gets a second
		// OnInitializedResult 3.
		assertEquals(List.of("App OnInitializedResult 3", "App OnInitializedResult 3"), unityGot());
	}

	@Test
	public void getProductDetailsListQueriesWhileNoneAreKept() {
		MainActivity activity = start();
		activity.AddProduct("");
		activity.InitGooglePlay("uid=7");
		// While no details are kept, the call returns null and starts a query, and the failure of
		// that query adds the second OnInitializedResult.
		assertNull(activity.getProductDetailsList("en.dqyy.daitan.a.006"));
		assertEquals(List.of("App OnInitializedResult 3", "App OnInitializedResult 3"), unityGot());
	}

	@Test
	public void currentActivityIsUnitysActivity() {
		MainActivity activity = start();
		assertSame(activity, activity.CurrentActivity());
	}

	@Test
	public void failedOrCancelledPurchaseTellsUnityTheCode() throws Exception {
		MainActivity activity = start();
		activity.InitGooglePlay("uid=7");
		activity.Purchase(productDetails("en.dqyy.daitan.a.006"), "uid=7");
		// Index 1 is used because index 0 holds the result of InitGooglePlay, and the library's -1
		// from launching the flow is passed on as is.
		assertEquals("App OnPurchaseResult -1", unityGot().get(1));

		// USER_CANCELED (1) with no purchases is what Play sends when the user backs out.
		purchaseListener(activity).onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
		assertEquals("App OnPurchaseResult 1", unityGot().get(2));
	}

	@Test
	public void paidPurchaseGoesToTheOrderServerAndUnity() throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer server = OrderServer.start(0);
		System.setProperty("order.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/order.wmpay.do");
		try {
			MainActivity activity = start();
			// The & and the space in customInfo reach the server as part of one value only if they
			// are URL-encoded, because the server splits the raw query on &.
			activity.InitGooglePlay("uid=7&zone 2");
			// A purchaseState of 1 means PURCHASED in the JSON that Purchase parses.
			Purchase purchase = new Purchase("{\"orderId\":\"GPA.3301\",\"packageName\":\"com.velladex.pw.loz\","
					+ "\"productId\":\"en.dqyy.daitan.a.006\",\"purchaseToken\":\"tok-1\",\"purchaseState\":1}", "signature");
			purchaseListener(activity).onPurchasesUpdated(
					BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), List.of(purchase));

			assertEquals("appId=YOUR_APP_ID customInfo=uid=7&zone 2 orderInfo=GPA.3301;en.dqyy.daitan.a.006;tok-1;com.velladex.pw.loz",
					OrderServer.received.poll(5, TimeUnit.SECONDS));
			assertEquals("App CompletedGoogle " + new Gson().toJson(List.of(purchase)), unityGot().get(1));
		} finally {
			// Stopping the server and clearing order.api keeps later tests from sending orders to
			// a closed port.
			server.stop(0);
			System.clearProperty("order.api");
		}
	}

	@Test
	public void purchaseRecordsAreWhatGooglePlayAnswers() {
		MainActivity activity = start();
		activity.InitGooglePlay("uid=7");
		// With Play absent, both record queries give empty lists, not null.
		assertEquals(List.of(), activity.GetPurchasesRecord());
		assertEquals(List.of(), activity.GetPurchasesHistoryRecord());
	}
}
