/*
 * Bridges a Unity game to Google Play Billing: Unity calls the public methods by name, and results
 * flow back through SendUnityMessage to the game object named by UNITY_GO_NAME. The expected order
 * is AddProduct to fill productIdList, then InitGooglePlay, which builds the billing client and
 * connects. A successful setup queries product details, which are cached in ProductDetailsList for
 * Purchase to look up. Completed purchases are turned into an order string, reported to an HTTP
 * endpoint on a background thread, announced to Unity, and then consumed. The billing client, the
 * stored connection listener and the cached product details are shared state that every step after
 * initialisation relies on.
 */
package com.velladex.pw.loz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MainActivity extends UnityPlayerActivity {
	private static final int READ_PHONE_STATE_REQ_CODE = 1232;
	/**
	 * Because the name is taken from UnityPlayerActivity rather than this class, log lines using
	 * TAG are tagged "UnityPlayerActivity".
	 */
	public final static String TAG = UnityPlayerActivity.class.getSimpleName();
	/**
	 * Every SendUnityMessage call targets this object, so the Unity side needs an object of this
	 * name with methods OnInitializedResult, OnPurchaseResult and CompletedGoogle.
	 */
	public static String UNITY_GO_NAME = "App"; //改成对应的Unity对应的脚本

	private PurchasesUpdatedListener purchasesUpdatedListener;
	private BillingClient billingClient;
	private Activity unityActivity;
	private Context context;
	private List<Purchase> purchasesList;
	/**
	 * Filled only by a successful product-details query in ShowProduct; Purchase(String, String)
	 * searches it, so it must be non-null before a purchase by id.
	 */
	private List<ProductDetails> ProductDetailsList;
	public List<String> productIdList = new ArrayList<>();

	/**
	 * Kept so that ShowProduct's failure path can reconnect with the same listener, whose
	 * successful setup reruns the product query.
	 */
	BillingClientStateListener billingClientStateListener;
	/**
	 * Only asks for the phone-state permission on start; billing is not set up here and waits for
	 * Unity to call InitGooglePlay.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestPermissions();
	}
	private void initSDK() {
		Log.d("AndroidStart", "开始初始化谷歌");
	}

	/**
	 * Checks against UnityPlayer.currentActivity rather than this, and requests only when not
	 * already granted, so an existing grant shows no dialog.
	 */
	private void requestPermissions() {
		if(UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
			requestReadPhoneStatePermission();
		}else{
			Log.i(TAG, "已经打开了所有权限");
		}
	}

	private void requestReadPhoneStatePermission(){
		UnityPlayer.currentActivity.requestPermissions(new String[]{
				Manifest.permission.READ_PHONE_STATE,
		}, READ_PHONE_STATE_REQ_CODE);
	}


	//============StartGooglePlay===============
	public void AddProduct(String ServerCallBackInfo){
		// The argument is ignored; the fixed ids below are appended to productIdList, which the
		// setup callback queries once the billing connection is ready, so this must run before
		// InitGooglePlay connects.
		List<String> productIdLists = new ArrayList<>();
		productIdLists.add("en.dqyy.daitan.a.006");
		productIdLists.add("en.dqyy.daitan.a.030");
		productIdLists.add("en.dqyy.daitan.a.098");
		productIdLists.add("en.dqyy.daitan.a.198");
		productIdLists.add("en.dqyy.daitan.a.328");
		productIdLists.add("en.dqyy.daitan.a.648");
		productIdLists.add("en.dqyy.daitan.b.free1");
		productIdLists.add("en.dqyy.daitan.b.free2");
		productIdLists.add("en.dqyy.daitan.b.free3");
		productIdLists.add("en.dqyy.daitan.b.006");
		productIdLists.add("en.dqyy.daitan.b.030");
		productIdLists.add("en.dqyy.daitan.b.098");
		productIdLists.add("en.dqyy.daitan.b.198");
		productIdLists.add("en.dqyy.daitan.b.328");
		productIdLists.add("en.dqyy.daitan.b.648");
		productIdLists.add("en.dqyy.daitan.c.006");
		productIdLists.add("en.dqyy.daitan.c.030");
		productIdLists.add("en.dqyy.daitan.c.098");
		productIdLists.add("en.dqyy.daitan.c.198");
		productIdLists.add("en.dqyy.daitan.c.328");
		productIdLists.add("en.dqyy.daitan.c.648");
		productIdLists.add("en.dqyy.daitan.d.30");
		productIdLists.add("en.dqyy.daitan.d.88");
		// addAll appends rather than replaces, so calling AddProduct twice puts every id into the
		// list twice.
		productIdList.addAll(productIdLists);
	}


	/**
	 * ServerCallBackInfo is captured by the purchase listener and sent with every later completed
	 * purchase, so a new value takes effect only by calling this again, which also builds a new
	 * client.
	 */
	public void InitGooglePlay(String ServerCallBackInfo) {
		Log.d("Init", ServerCallBackInfo);
		purchasesUpdatedListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				int responseCode = billingResult.getResponseCode();
				// OK with a null purchase list falls to the last branch and sends OnPurchaseResult
				// with code 0.
				if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
					String purchasesJsonReturn = new Gson().toJson(purchases);
					Log.d("purchasesJsonReturn", purchasesJsonReturn);
					Log.d("customInfo InitGooglePlay", ServerCallBackInfo);
					// The server is notified and Unity told before any purchase is consumed; the
					// consume results affect neither message.
					String orderInfo = extractPurchaseDetails(purchasesJsonReturn);
					callapi(ServerCallBackInfo, orderInfo);
					SendUnityMessage("CompletedGoogle",purchasesJsonReturn);
					for (Purchase purchase : purchases) {
						handlePurchase(purchase);
					}
				} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
					// Cancellation and every other failure send the same message name with the
					// numeric response code, so Unity must tell them apart by the code.
					SendUnityMessage("OnPurchaseResult",String.valueOf(responseCode));
					// Handle an error caused by a user cancelling the purchase flow.
				} else {
					// Handle any other error codes.
					SendUnityMessage("OnPurchaseResult",String.valueOf(responseCode));
				}
			}
		};
		// Called for its side effect of setting context; the builder below needs that context, so
		// this must come first.
		getActivity();
		this.billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();
		Log.d("InitGooglePlay", "startConnection");
		// Connecting is asynchronous; the result arrives in the listener returned by
		// StartConnectionCallBack.
		this.billingClient.startConnection(StartConnectionCallBack());
	}


    

	/**
	 * The listener is stored in billingClientStateListener as well as returned, so reconnects from
	 * ShowProduct reuse it. Unity receives OnInitializedResult with the numeric code on every
	 * setup, retries included, and only an OK setup starts the product query.
	 */
	public BillingClientStateListener StartConnectionCallBack() {
		return this.billingClientStateListener = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				SendUnityMessage("OnInitializedResult",String.valueOf(responseCode));
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					ShowProduct(productIdList);
				}
			}
			// A lost connection is reopened at once with this same listener, so a later successful
			// setup sends another OnInitializedResult and repeats the product query.
			@Override
			public void onBillingServiceDisconnected() {
				// Reconnect to Google Play right away.
				billingClient.startConnection(this);
			}
		};
	}

	/**
	 * Produces orderId;productId;purchaseToken;packageName for each purchase, with purchases also
	 * joined by ";". For two purchases the result holds eight fields and seven separators, nothing
	 * marking where one purchase ends; an empty list yields "".
	 */
	private String extractPurchaseDetails(String purchasesJsonReturn) {
		Gson gson = new Gson();
		JsonArray jsonArray = gson.fromJson(purchasesJsonReturn, JsonArray.class);
		StringBuilder resultBuilder = new StringBuilder();

		for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
			// Each serialized Purchase carries its purchase JSON as a string under the member
			// "zza", which is parsed again to reach the named fields; a missing field makes get
			// return null and getAsString throw.
			JsonObject purchaseJson = gson.fromJson(jsonObject.get("zza").getAsString(), JsonObject.class);

			String orderId = purchaseJson.get("orderId").getAsString();
			String productId = purchaseJson.get("productId").getAsString();
			String packageName = purchaseJson.get("packageName").getAsString();
			String purchaseToken = purchaseJson.get("purchaseToken").getAsString();

			resultBuilder.append(orderId).append(";")
					.append(productId).append(";")
					.append(purchaseToken).append(";")
					.append(packageName);

			if (i < jsonArray.size() - 1) {
				resultBuilder.append(";");
			}
		}

		return resultBuilder.toString();
	}


	/**
	 * Entry point for Unity: productJson must be a JSON array of strings such as ["id1","id2"],
	 * which replaces productIdList entirely before the query.
	 */
	public void ShowProduct(String productJson){
		Gson gson = new Gson();
		Type listType = new TypeToken<List<String>>(){}.getType();
        productIdList = gson.fromJson(productJson, listType);
		ShowProduct(productIdList);
	}
	/**
	 * Builds one INAPP entry per id and asks Play for their details; while billingClient is null
	 * nothing happens. The parameter shadows the field, so the timed retry below reuses the list
	 * passed in.
	 */
	public void ShowProduct(List <String> productIdList) {
		Log.d("Show Product",productIdList.toString());
		List<QueryProductDetailsParams.Product> productList = productIdList.stream()
				.map(productId -> QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId)
						.setProductType(BillingClient.ProductType.INAPP)
						.build())
				.collect(Collectors.toList());

		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();
		if (this.billingClient != null) {
			ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
					// On failure a disconnected client is reconnected with the stored listener,
					// whose OK setup reruns the query with the field's list; a connected client
					// retries after 2000 ms through a Handler on the calling thread's looper, with
					// no limit on attempts.
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						if (!billingClient.isReady()) {
							billingClient.startConnection(billingClientStateListener);
						} else {
							//等待两秒后重新请求
							new android.os.Handler().postDelayed(
									() -> ShowProduct(productIdList), 2000
							);
						}
					}else{
						// A successful result replaces the cache even when empty; ids that Play
						// does not return are simply absent.
						ProductDetailsList = productDetailsList;
						if (ProductDetailsList != null && !ProductDetailsList.isEmpty()) {
							for (int i = 0; i < ProductDetailsList.size(); i++) {
								Log.d("ProductDetails", ProductDetailsList.get(i).getDescription());
								// Each returned product is passed straight to Purchase with an
								// empty customInfo, which launches a billing flow for it.
								Purchase(ProductDetailsList.get(i), "");
							}
						}else {
							Log.d("ProductDetails", "No products found"+productIdList);
						}
					}
				}
			};

			// Now call the API
			this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
		}
	}
	/**
	 * When nothing is cached this starts the asynchronous query and returns the cache as it is at
	 * that moment, which stays null until the query callback runs.
	 */
	public List<ProductDetails> getProductDetailsList(String sku) {
		if (ProductDetailsList == null) {
			ShowProduct(productIdList);
		}
		return ProductDetailsList;
	}

	public Activity CurrentActivity() {
		return getActivity();
	}
    
/**
 * Resolves the activity once by reflection on UnityPlayer's static currentActivity field and
 * caches it together with context; later calls return the cached value. On a reflective failure
 * the message is printed, null is returned and context stays unset.
 */
Activity getActivity() {
        if (unityActivity == null) {
            try {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field activityField = unityPlayerClass.getDeclaredField("currentActivity");
                // The class object passed to get is ignored because the field is static.
                unityActivity = (Activity) activityField.get(unityPlayerClass);
		this.context = unityActivity;
            } catch (ClassNotFoundException e) {
                System.out.println(e.getMessage());
            } catch (IllegalAccessException e) {
                System.out.println(e.getMessage());
            } catch (NoSuchFieldException e) {
                System.out.println(e.getMessage());
            }
        }
        return unityActivity;
    }
    /**
     * Searches the cached details linearly for the first matching product id; an unknown id
     * launches nothing and reports nothing to Unity.
     */
    public void Purchase(String productId,String customInfo) {
		Log.d("customInfo", customInfo);
		Log.d("Purchase", productId);
        for (int i = 0; i < ProductDetailsList.size(); i++){
            if (ProductDetailsList.get(i).getProductId().equals(productId)) {
                Purchase(ProductDetailsList.get(i),customInfo);
                break;
            }
        }
    }
    /**
     * customInfo is attached as the purchase's account identifier, which handlePurchase later
     * reads back through getAccountIdentifiers.
     */
    public void Purchase(ProductDetails productDetails, String customInfo) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(customInfo)
                .build();

		Activity activity = CurrentActivity();

		// The billing UI runs on the Unity activity; its outcome arrives in the onPurchasesUpdated
		// listener set in InitGooglePlay, not here.
		billingClient.launchBillingFlow(activity, billingFlowParams);
    }
	/**
	 * Consuming the purchase token lets a one-time product be bought again; the listener only logs
	 * the stored account id on success, or "Unknown" when the purchase has no identifiers, and
	 * ignores failures.
	 */
	void handlePurchase(Purchase purchase) {
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				// 检查响应码
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					String rawCustomInfo = purchase.getAccountIdentifiers() != null
							? purchase.getAccountIdentifiers().getObfuscatedAccountId()
							: "Unknown";
					Log.d("Debug", "Raw customInfo: " + rawCustomInfo);
				}
			}
		};

		billingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * Sends customInfo and orderInfo as query parameters of a GET request and returns at once; the
	 * outcome is only logged.
	 */
	public void callapi(String encodedCustomInfo,String orderInfo) {
		try {
			// Encode the orderInfo to ensure the URL is properly formatted
			encodedCustomInfo = URLEncoder.encode(encodedCustomInfo, "UTF-8");
			// URLEncoder form-encodes with UTF-8, so spaces become "+" and reserved characters
			// become percent escapes, e.g. "a b;c" becomes "a+b%3Bc".
			orderInfo = URLEncoder.encode(orderInfo, "UTF-8");
			Log.d("Debug", "Encoded customInfo: " + encodedCustomInfo);

			// Use HTTPS for secure connection
			String API_PATH = System.getProperty("order.api", "https://api.orders.example/order.wmpay.do");

			// The base path comes from the order.api system property when set, otherwise the
			// built-in default; the parameters are already encoded, so format only inserts them.
			String url = String.format(API_PATH + "?appId=YOUR_APP_ID&customInfo=%s&orderInfo=%s", encodedCustomInfo,orderInfo);
			Log.d("Debug", "Constructed URL: " + url);

			// Run the HTTP request on a background thread
			new Thread(() -> {
				// Network I/O runs on its own thread because Android forbids it on the main
				// thread; any failure here is logged and dropped, with no retry.
				try {
					// Open connection
					URL apiUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
					connection.setRequestMethod("GET");
					// Both timeouts are in milliseconds, so an unresponsive server is given up
					// after five seconds to connect and five more to read.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);

					// Get response and log the result
					int responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						Log.d("HTTP Request", "Request successful");
					} else {
						Log.e("HTTP Request", "Failed with response code: " + responseCode);
					}
					connection.disconnect();
				} catch (Exception e) {
					Log.e("HTTP Request", "Error during HTTP request: ", e);
				}
			}).start();
		} catch (Exception e) {
			Log.e("HTTP Request", "Error encoding URL or sending request: ", e);
		}
	}

    
    /**
     * Queries owned in-app purchases asynchronously; the list is returned before the callback runs
     * and is filled later, when it does.
     */
    public ArrayList GetPurchasesRecord() {
        ArrayList PurchasesArry = new ArrayList();
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();        
		PurchasesResponseListener listener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {               
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					for (int i = 0; i < purchases.size(); i++) {}
				}
				// Purchases are appended whatever the response code.
				PurchasesArry.addAll(purchases);                             }
		};
		this.billingClient.queryPurchasesAsync(params, listener);            
        return PurchasesArry;
    }

    
    /**
     * Same pattern for purchase history: only an OK response with records adds them, one per
     * record, to the list already returned.
     */
    public ArrayList<PurchaseHistoryRecord> GetPurchasesHistoryRecord() {
		ArrayList purchasesHistoryArry = new ArrayList();
		QueryPurchaseHistoryParams queryPurchaseHistoryParams =
				QueryPurchaseHistoryParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {
			@Override
			public void onPurchaseHistoryResponse(BillingResult billingResult,List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					System.out.println("Failed to fetch purchase history: " + billingResult.getDebugMessage());
				} else {
					System.out.println("Successfully fetched purchase history");
					if (purchaseHistoryRecordList != null && !purchaseHistoryRecordList.isEmpty()) {
						purchaseHistoryRecordList.forEach(purchase -> {
							System.out.println("Purchase record: " + purchase.getPurchaseToken());
							purchasesHistoryArry.add(purchase);
						});
					} else {
						System.out.println("No purchase history available.");
					}
				}
			}
		};
		this.billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, listener);
        return  purchasesHistoryArry;
    }
	/**
	 * Delivers message as the single string argument of method on the UNITY_GO_NAME object.
	 */
	public void SendUnityMessage(String method, String message) {
		CallUnity(UNITY_GO_NAME, method, message);
	}

	/**
	 * Looks up the static UnitySendMessage(String, String, String) by reflection and invokes it;
	 * returns true only when the call completed and false on any reflective failure, while an
	 * exception thrown inside the call is swallowed without logging.
	 */
	boolean CallUnity(String objectName,String method,String data) {
		try {
			Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
			Method unitySendMessage = classtype.getMethod("UnitySendMessage",new Class[]{String.class,String.class,String.class});
			unitySendMessage.invoke(classtype, objectName,method,data);
			return true;
		} catch (ClassNotFoundException e) {
			System.out.println(e.getMessage());
		} catch (NoSuchMethodException e) {
			System.out.println(e.getMessage());
		} catch (IllegalAccessException e) {
			System.out.println(e.getMessage());
		}catch(InvocationTargetException e)
		{

		}

	return false;
	}   
    // ====== End StartGooglePlay ======

}
