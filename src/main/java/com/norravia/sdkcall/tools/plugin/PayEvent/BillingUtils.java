/*
 * Wraps a GoogleBillingUtil instance to run Google Play in-app purchases for the SDK and to turn
 * billing callbacks into analytics events and Unity result maps. setSkus must run before
 * initBilling, which configures GoogleBillingUtil statically, builds the shared handle with
 * OnMyGoogleBillingListener and starts an in-app inventory query. A successful product query
 * caches SkuDetails in the singleton's skuDictionary and passes purchases already owned to
 * GooglePayUtils.confirm. A consume success resolves the order id and reports purchase analytics,
 * while errors and failures fill the payResult map through getResponseMessage and pass it to
 * ToUnityResult.
 */
package com.norravia.sdkcall.tools.plugin.PayEvent;

import android.text.TextUtils;

import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.tools.api.SDKStatus;
import com.norravia.sdkcall.tools.api.ToUnityResult;
import com.norravia.sdkcall.tools.entity.PurchaseInfo;
import com.norravia.sdkcall.tools.plugin.AppEvents.NorraViaAnalyticsPlugin;
import com.norravia.sdkcall.tools.plugin.AppEvents.PayEvent;
import com.norravia.sdkcall.tools.plugin.AppEvents.PayEventManage;
import com.norravia.sdkcall.tools.plugin.PayEvent.util.GoogleBillingUtil;
import com.norravia.sdkcall.tools.plugin.PayEvent.util.OnGoogleBillingListener;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.norravia.sdkcall.tools.utils.DBUtils;
import com.norravia.sdkcall.tools.utils.LogUtil;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingUtils {
	/**
	 * Created on first getInstance call; skuDictionary and purchaseInfo live on this one instance,
	 * while googleBillingUtil, skus and skuDetails are static.
	 */
	private static BillingUtils instance;

	public static BillingUtils getInstance() {
		if (null == instance) {
			instance = new BillingUtils();
		}
		return instance;
	}

	/**
	 * Null until initBilling builds it; the listener, purchase and handlePurchase each rerun
	 * initBilling when it is still null.
	 */
	public static GoogleBillingUtil googleBillingUtil;

	/**
	 * Writes the static array, so the new list reaches GoogleBillingUtil only on the next
	 * initBilling call.
	 */
	public void setSkus(String[] skus) {
		BillingUtils.skus = skus;
	}

	private static String[] skus;

	private static List<SkuDetails> skuDetails;

	private Map<String, Object> skuDictionary;

	/**
	 * Maps a Play Billing response code (plus the SDK's own 8001/8002) to the SDK result code and message.
	 * @param result billing response code
	 * @return map with R_CODE and R_MSG
	 */
	public static Map<String, Object> getResponseMessage(int result) {
		// Default for any unmatched value, e.g. result 9 gives R_CODE 100223 with an empty R_MSG;
		// the tested values are distinct, so at most one branch below sets the pair.
		int code = 100223;
		String message = "";
		if (result == 3) {
			code = 200240;
			message = "Billing API version is not supported for the type requested.";
		}
		if (result == 5) {
			code = 200250;
			message = "Invalid arguments provided to the API.";
		}
		if (result == 6) {
			code = 200260;
			message = "Fatal error during the API action.";
		}
		if (result == -2) {
			code = 200270;
			message = "Requested feature is not supported by Play Store on the current device.";
		}
		if (result == 7) {
			code = 200280;
			message = "Failure to purchase since item is already owned.";
		}
		if (result == 8) {
			code = 200290;
			message = "Failure to consume since item is not owned." ;
		}
		if (result == 4) {
			code = 200300;
			message = "Requested product is not available for purchase.";
		}
		if (result == 0) {
			code = 0;
			message = "Success.";
		}
		if (result == -1) {
			code = 200310;
			message = "Play Store service is not connected now - potentially transient state.";
		}
		if (result == 2) {
			code = 200330;
			message = "Network connection is down." ;
		}
		if (result == 1) {
			code = 200340;
			message = "User pressed back or canceled a dialog.";
		}
		if (result == 8001) {
			code = 200350;
			message = "Connect playservices success,but sdk get skuid failed.";
		}
		if (result == 8002) {
			code = 200360;
			message = "Connect play Services failed.";
		}

		// onFail copies these two keys into the payload it sends to Unity, e.g. msgCode 1 arrives
		// there as R_CODE 200340.
		Map<String, Object> orderInfo = new HashMap<String, Object>();
		orderInfo.put("R_CODE", code);
		orderInfo.put("R_MSG", message);
		return orderInfo;
	}

	private static boolean isRestart;

	/**
	 * Does nothing while NorraVia.instance is null. setSkus must run first, because the sku list is
	 * handed to GoogleBillingUtil here.
	 */
	public static void initBilling() {
		if (NorraVia.instance != null) {
			// These static settings are applied before getInstance().build, so the handle built
			// below picks them up; consuming is requested in this class through handlePurchase.
			GoogleBillingUtil.isDebug(false);
			GoogleBillingUtil.setSkus(skus, null);
			GoogleBillingUtil.setIsAutoConsumeAsync(false);
			googleBillingUtil = GoogleBillingUtil.getInstance().addOnGoogleBillingListener(NorraVia.instance, new OnMyGoogleBillingListener()).build(NorraVia.instance);
			if (googleBillingUtil != null) {
				googleBillingUtil.queryInventoryInApp(NorraVia.instance);
			}
		}
	}

	public static void initBilling(boolean isRestart1) {
		// Stores the flag, then runs the same setup as the no-argument overload.
		isRestart = isRestart1;
		initBilling();
	}

	public static class OnMyGoogleBillingListener extends OnGoogleBillingListener {
		@Override
		public void onSetupSuccess(boolean isSetupSuccess) {
			super.onSetupSuccess(isSetupSuccess);
			LogUtil.e("初始化成功");
		}

		@Override
		public void onQuerySuccess(String tag, List<SkuDetails> list, boolean isSetupSuccess) {
			super.onQuerySuccess(tag, list, isSetupSuccess);
			// An empty or null list only logs, and the existing cache is left as it is.
			if (list != null && list.size() > 0) {
				skuDetails = list;
				if (skuDetails != null && skuDetails.size() > 0) {
					for (SkuDetails details : skuDetails) {
						// Keeps only digits and dots, e.g. "$4.99" becomes "4.99"; the result is
						// only logged.
						String price = details.getPrice().replaceAll("[^\\d.]", "");
						LogUtil.e("SkuDetails: put sku == " + details.getSku() + "," + details.getPrice() + "," + price);
						// The first SkuDetails cached for a sku stays; later queries never replace
						// it.
						if (!getInstance().getSkuDictionary().containsKey(details.getSku())) {
							getInstance().getSkuDictionary().put(details.getSku(), details);
						}
					}
				}
				// Without a shared handle setup is rerun; otherwise every in-app purchase already
				// owned is passed to GooglePayUtils.confirm.
				if (googleBillingUtil == null) {
					BillingUtils.initBilling();
				} else {
					List<Purchase> purchases = googleBillingUtil.queryPurchasesInApp(NorraVia.instance);
					if (purchases != null && purchases.size() > 0) {
						for (int i = 0; i < purchases.size(); i++) {
							GooglePayUtils.INSTANCE.confirm(purchases.get(i));
						}
					}
				}
			} else {
				LogUtil.e("SkuDetails: list == null");
			}
		}

		@Override
		public void onPurchaseSuccess(Purchase purchase, boolean isSetupSuccess) {
			super.onPurchaseSuccess(purchase, isSetupSuccess);
			if (googleBillingUtil == null) {
				BillingUtils.initBilling();
			} else {
				// The payload is only logged; all in-app purchases are then re-queried and
				// confirmed, not just the one delivered here.
				String developToken = purchase.getDeveloperPayload();
				LogUtil.e("purchase developToken:" + developToken);
				List<Purchase> purchases = googleBillingUtil.queryPurchasesInApp(NorraVia.instance);
				for (int i = 0; i < purchases.size(); i++) {
					GooglePayUtils.INSTANCE.confirm(purchases.get(i));
				}
			}
		}

		@Override
		public void onConsumeSuccess(Purchase purchase, boolean isSetupSuccess) {
			super.onConsumeSuccess(purchase, isSetupSuccess);
			String orderId;
			// The order id comes from the JSON payload's develop order id when a payload exists,
			// otherwise from the database row stored for the purchase's sku.
			String developToken = purchase.getDeveloperPayload();
			if (!TextUtils.isEmpty(developToken)) {
				orderId = NorraViaUtils.getInstance().getGs().fromJson(developToken, PurchaseInfo.class).getDevelopOrderId();
			} else {
				orderId = DBUtils.getInstance().selectBySkuId(purchase.getSku()).getOrderId();
			}
			// Analytics are sent only for orders with a pending PayEvent, and the event is removed
			// once both purchase events are reported.
			PayEvent payEvent = PayEventManage.getPayEvent(orderId);
			if(payEvent != null){
				NorraViaAnalyticsPlugin.getInstance().eventPurchase(payEvent.getOrderId(),payEvent.getCurrencyCode(),payEvent.getPrice());
				NorraViaAnalyticsPlugin.getInstance().eventFirstPurchase(payEvent.getOrderId(),payEvent.getPrice(),payEvent.getCurrencyCode(),payEvent.getExtraData(),payEvent.getOrderCount());
				PayEventManage.removePayEvent(orderId);
			}
		}

		@Override
		public void onError(GoogleBillingUtil.GoogleBillingListenerTag tag,
												boolean isSetupSuccess,
												PurchaseInfo purchaseInfo) {
			super.onError(tag, isSetupSuccess, purchaseInfo);
			LogUtil.d("onError onError onError onError");
			// Every error reports R_CODE 200220 with the tag's text followed by ", failed"; order
			// fields are added only when purchaseInfo is given.
			Map orderInfo = ToUnityResult.getInstance().payResult();
			orderInfo.put("R_CODE", 200220);
			orderInfo.put("R_MSG", tag +", failed");
			if (purchaseInfo != null) {
				orderInfo.put("ORDERID", purchaseInfo.getDevelopOrderId());
				orderInfo.put("EXTRADATA", purchaseInfo.getDevelopExtraData());
			}
			ToUnityResult.getInstance().setCallbackInfo(orderInfo);
		}

		@Override
		public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag,
											 int msgCode, boolean isSetupSuccess,
											 PurchaseInfo purchaseInfo) {
			super.onFail(tag, msgCode, isSetupSuccess, purchaseInfo);
			LogUtil.d("onFail onFail onFail onFail onFail");
			Map orderInfo = ToUnityResult.getInstance().payResult();
			Map resMessage = getResponseMessage(msgCode);
			// Failures are passed on only while the SDK status is PAY, and consume failures are
			// never passed on.
			if (NorraVia.status != SDKStatus.PAY) {
				return;
			}
			if (tag == GoogleBillingUtil.GoogleBillingListenerTag.COMSUME) {
				return;
			} else if (tag == GoogleBillingUtil.GoogleBillingListenerTag.SETUP) {

				Iterator<String> it = resMessage.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					orderInfo.put(key, resMessage.get(key));
				}
			}
			Iterator<String> it = resMessage.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				orderInfo.put(key, resMessage.get(key));
			}
			// Order id and extra data are attached only when the failure carries purchase info.
			if (purchaseInfo != null) {
				orderInfo.put("ORDERID", purchaseInfo.getDevelopOrderId());
				orderInfo.put("EXTRADATA", purchaseInfo.getDevelopExtraData());
			}
			ToUnityResult.getInstance().setCallbackInfo(orderInfo);
		}
	}

	/**
	 * 支付
	 * @param skuId sku
	 * @param purchaseInfo 支付信息
	 */
	public void purchase(String skuId, PurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
		LogUtil.e("google pay skuId:" + skuId + "\n" + purchaseInfo.toString());
		// Reruns setup when the handle is missing; the purchase call below uses googleBillingUtil
		// and NorraVia.instance.
		if (googleBillingUtil == null) {
			BillingUtils.initBilling();
		}
		googleBillingUtil.purchaseInApp(NorraVia.instance, skuId, purchaseInfo);
	}

	public Map<String, Object> getSkuDictionary() {
		// Created lazily; onQuerySuccess fills it with sku ids mapped to their SkuDetails.
		if (skuDictionary == null) {
			skuDictionary = new HashMap<>();
		}
		return skuDictionary;
	}

	public void setSkuDictionary(Map<String, Object> skuDictionary) {
		// Replacing the map drops every entry cached so far.
		this.skuDictionary = skuDictionary;
	}

	public void handlePurchase(Purchase purchase) {
		if (googleBillingUtil == null) {
			BillingUtils.initBilling();
		}
		// Asks the handle to consume the purchase; onConsumeSuccess then reports the analytics for
		// its order.
		googleBillingUtil.consumeAsync(NorraVia.instance, purchase);
	}

	public void onDestroy() {
		// No-op when setup never built a handle.
		if (googleBillingUtil != null) {
			googleBillingUtil.onDestroy(NorraVia.instance);
		}
	}

	private PurchaseInfo purchaseInfo;

}
