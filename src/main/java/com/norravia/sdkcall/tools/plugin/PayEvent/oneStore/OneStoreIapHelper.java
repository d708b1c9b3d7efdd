/*
 * Drives ONE Store in-app billing through a PurchaseClient, turning its many callbacks into the
 * four small listener interfaces declared at the end. init must be called first: it builds the
 * client from the "oneStore_publicKey" manifest value, connects, and once connected checks billing
 * support before reporting to OnInitListener. queryPurchasesAsync, pay, consumeAsync and
 * queryProductsAsync then call the same client with API version 5 and the IN_APP product type, and
 * getErrorCode converts each IapResult into an SDK error code with a per-call default.
 * onActivityResult hands login and purchase activity results back to the client by request code.
 */
package com.norravia.sdkcall.tools.plugin.PayEvent.oneStore;

import android.app.Activity;
import android.content.Intent;

import com.norravia.sdkcall.tools.entity.PurchaseInfo;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.norravia.sdkcall.tools.utils.LogUtil;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OneStoreIapHelper {
    /**
     * Request codes matched in onActivityResult; pay starts its flow with PURCHASE_REQUEST_CODE so
     * its result is routed to handlePurchaseData.
     */
    private static final int LOGIN_REQUEST_CODE = 1001;
    private static final int PURCHASE_REQUEST_CODE = 2001;
    /**
     * Passed as the API version on every PurchaseClient call in this class.
     */
    private static final int IAP_API_VERSION = 5;

    /**
     * Null until init runs; every other method dereferences it, so init has to come first.
     */
    private PurchaseClient purchaseClient;

    /**
     * 1. 构造函数创建 PurchaseClient 的实例并初始化连接到原站内结算服务。
     * (Construct PurchaseClient to initialize connection to IAP service)
     * 2. 连接到原站内结算服务后，建议通过 isBillingSupportedAsync () 对结算服务的可用性进行检查。
     * After connection to IAP, it's recommended to check if IAP service is available.
     * @param activity
     */
    public void init(Activity activity, OnInitListener initListener){
        // The public key is read from the application's meta-data under "oneStore_publicKey" and
        // handed to the client.
        String publicKey = NorraViaUtils.getInstance().getApplicationMetaData(activity,"oneStore_publicKey");
        purchaseClient = new PurchaseClient(activity,publicKey);
        purchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                // 连接成功
                LogUtil.d("oneStore onConnected");
                // Billing support is checked only after the connection succeeds; onDisconnected
                // below only logs and does not notify initListener.
                checkBillingSupportedAndLoadPurchases(initListener);
            }

            @Override
            public void onDisconnected() {
                // 连接已关闭
                LogUtil.d("oneStore connect onDisconnected");
            }

            @Override
            public void onErrorNeedUpdateException() {
                //ONE Store 服务需要升级
                LogUtil.d("oneStore connect onErrorNeedUpdateException");
                initListener.onErrorNeedUpdateException();
            }
        });
    }

    /**
     * 检查 ONE Store 结算服务是否可用，并将结果通知 initListener
     * (Check if IAP service is available)
     */
    private void checkBillingSupportedAndLoadPurchases(OnInitListener initListener) {
        // Any error from this check reaches initListener.onError with 200260 unless getErrorCode
        // matches the result, e.g. RESULT_BILLING_UNAVAILABLE becomes 200240.
        purchaseClient.isBillingSupportedAsync(IAP_API_VERSION, new PurchaseClient.BillingSupportedListener() {
            @Override
            public void onSuccess() {
                //初始化成功
                initListener.onSuccess();

            }

            @Override
            public void onError(IapResult result) {
                // 获取失败原因
                int code = getErrorCode(result, 200260);
                // The message carries the store's own code and description so the raw result is
                // not lost after mapping.
                String msg = "isBillingSupportedAsync  onError " + result.getCode() + ": " + result.getDescription();
                initListener.onError(code,msg);
            }

            @Override
            public void onErrorRemoteException() {
                initListener.onError(200260,"isBillingSupportedAsync  onErrorRemoteException");

            }

            @Override
            public void onErrorSecurityException() {
                // verifyPackage 错误
                initListener.onError(200260,"isBillingSupportedAsync  onErrorSecurityException");
            }

            @Override
            public void onErrorNeedUpdateException() {
                //ONE Store 服务更新
                initListener.onErrorNeedUpdateException();

            }
        });
    }

    public void queryPurchasesAsync (OnQueryPurchasesListener listener){
        // Only IN_APP purchases are queried; the productType passed back to onSuccess is ignored
        // and the list goes to the listener as is.
        purchaseClient.queryPurchasesAsync(IAP_API_VERSION, IapEnum.ProductType.IN_APP.getType(),new PurchaseClient.QueryPurchaseListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchases, String productType) {
                listener.onSuccess(purchases);
            }

            @Override
            public void onError(IapResult result) {
                // 获取失败原因
                int code = getErrorCode(result, 200260);
                String msg = "queryPurchasesAsync  onError  " + result.getCode() + ": " + result.getDescription();
                listener.onError(code, msg);
            }

            @Override
            public void onErrorRemoteException() {
                // Remote and security exceptions carry no IapResult, so both report the fixed code
                // 200260 with a message naming the callback.
                listener.onError(200260, "queryPurchasesAsync  onErrorRemoteException");

            }

            @Override
            public void onErrorSecurityException() {
                // verifyPackage 错误
                listener.onError(200260,"queryPurchasesAsync  onErrorSecurityException");
            }

            @Override
            public void onErrorNeedUpdateException() {
                //ONE Store 服务更新
                listener.onErrorNeedUpdateException();
            }
        });
    }

    /**
     * 使用 launchPurchaseFlowAsync () 调用开始购买流程。
     * 初始化操作后，必须调用 handlePurchaseData() 函数来进行结算。
     * (Invoke launchPurchaseFlowAsync() to start purchase process)
     *
     * @param activity
     * @param productId ONE Store product id
     * @param orderId  订单ID
     * @param extraData 游戏开发商自定义数据, 该字符串会包含在响应数据中。
     */

    public void pay(Activity activity, String productId, String orderId, String extraData, OnPayListener listener){
        // The order id and extra data are wrapped and serialised by getPurchaseInfo, then sent as
        // the payload argument of the purchase flow.
        PurchaseInfo purchaseInfo = new PurchaseInfo(orderId,extraData);
        // Starts the purchase activity with PURCHASE_REQUEST_CODE; the host must forward its
        // result to onActivityResult so handlePurchaseData can run.
        purchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, activity, PURCHASE_REQUEST_CODE,
                productId, "",
                IapEnum.ProductType.IN_APP.getType(),
                purchaseInfo.getPurchaseInfo(purchaseInfo), "", false,
                new PurchaseClient.PurchaseFlowListener() {
                    @Override
                    public void onSuccess(PurchaseData purchaseData) {
                        //   需要进行一次性商品的消耗,在完成发货后执行消耗
                        listener.onSuccess(purchaseData);
                    }

                    @Override
                    public void onError(IapResult result) {
                        // 获取 error message
                        int code = getErrorCode(result, 200220);
                        String msg = "launchPurchaseFlowAsync onError " + result.getCode() + ":  " + result.getDescription();
                        listener.onError(code,msg);
                    }

                    @Override
                    public void onErrorRemoteException() {
                        listener.onError(200260,"launchPurchaseFlowAsync  onErrorRemoteException");
                    }

                    @Override
                    public void onErrorSecurityException() {
                        // verifyPackage 错误
                        listener.onError(200260,"launchPurchaseFlowAsync  onErrorSecurityException");
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        //ONE Store 服务更新
                            listener.onErrorNeedUpdateException();
                    }
                });
    }

    /**
     * 消耗交易
     * 如果未能消耗它的交易，稍后将再次作为待处理交易，而用户没有收到他们的货物。
     * （Don't purchase more consumable item if any others are not consumed）
     * @param purchaseData 支付返回的purchaseData
     */
    public void consumeAsync (PurchaseData purchaseData){
        // Every callback here is empty, so neither success nor failure of a consume reaches any
        // caller.
        purchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, new PurchaseClient.ConsumeListener() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
            }

            @Override
            public void onError(IapResult result) {
            }

            @Override
            public void onErrorRemoteException() {
            }

            @Override
            public void onErrorSecurityException() {
            }

            @Override
            public void onErrorNeedUpdateException() {
            }
        });
    }

    /**
     * 请求查询商品
     * @param productIds 商品id数组
     */
    public void queryProductsAsync (ArrayList<String> productIds,OnQueryProductsListener listener){
        purchaseClient.queryProductsAsync(IAP_API_VERSION, productIds, IapEnum.ProductType.IN_APP.getType(), new PurchaseClient.QueryProductsListener() {
            @Override
            public void onSuccess(List<ProductDetail> productDetails) {
                // 成功查询商品列表
                HashMap<String, ProductDetail> productDetailHashMap = new HashMap<>(productDetails.size());
                for (ProductDetail productDetail : productDetails) {
                    String key = productDetail.getProductId();
                    productDetailHashMap.put(key, productDetail);
                }
                listener.onSuccess(productDetailHashMap);
            }

            @Override
            public void onError(IapResult result) {
                // 获取失败原因
                int code = getErrorCode(result, 200350);
                String msg = "queryProductsAsync  onError " + result.getCode() + ": " + result.getDescription();
                listener.onError(code,msg);
            }

            @Override
            public void onErrorRemoteException() {
                listener.onError(200260,"queryProductsAsync  onErrorSecurityException");

            }

            @Override
            public void onErrorSecurityException() {
                // verifyPackage 错误
                listener.onError(200260,"queryProductsAsync  onErrorSecurityException");
            }

            @Override
            public void onErrorNeedUpdateException() {
                //ONE Store 服务更新
                listener.onErrorNeedUpdateException();
            }
        });
    }

    /**
     * 获取失败原因
     *
     * @param result:
     * @param defaultErrorCode 未匹配时返回的错误码
     * @return SDK 错误码
     */
    private int getErrorCode(IapResult result, int defaultErrorCode) {
        // Unmatched results keep the caller's default; RESULT_DEVELOPER_ERROR and RESULT_ERROR
        // both give 200250, RESULT_OK gives 0 and RESULT_NEED_LOGIN gives 100307.
        int errorCode = defaultErrorCode;
        switch (result) {
            case RESULT_OK:
                errorCode = 0;
                break;
            case RESULT_USER_CANCELED:
                errorCode = 200340;
                break;
            case RESULT_SERVICE_UNAVAILABLE:
                errorCode = 200330;
                break;
            case RESULT_BILLING_UNAVAILABLE:
                errorCode = 200240;
                break;
            case RESULT_ITEM_UNAVAILABLE:
                errorCode = 200300;
                break;
            case RESULT_DEVELOPER_ERROR:
            case RESULT_ERROR:
                errorCode = 200250;
                break;
            case RESULT_ITEM_ALREADY_OWNED:
                errorCode = 200280;
                break;
            case RESULT_ITEM_NOT_OWNED:
                errorCode = 200290;
                break;
            case RESULT_NEED_LOGIN:
                errorCode = 100307;
                break;
            case RESULT_NEED_UPDATE:
                errorCode = 200270;
                break;
            default: // 其它错误类型使用默认错误码
        }

        return errorCode;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two request codes of this class are handled; any other code is ignored, and a
        // cancelled activity or a false return from the client is only logged.
        switch (requestCode) {
            case LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (!purchaseClient.handleLoginData(data)) {
                        LogUtil.d("onActivityResult handleLoginData false ");
                    }
                } else {
                    LogUtil.d("onActivityResult user canceled");
                }

                break;
            case PURCHASE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (!purchaseClient.handlePurchaseData(data)) {
                        LogUtil.d("onActivityResult handlePurchaseData false ");
                    }
                } else {
                    LogUtil.d("onActivityResult user canceled");
                }

                break;

        }
    }

    /**
     * Listener types are package-private, so only code in this package can implement them; each
     * error code comes from getErrorCode or is 200260.
     */
    interface OnInitListener{
        void onSuccess();

        void onError(int errorCode, String errorMessage);

        void onErrorNeedUpdateException();
    }

    /**
     * Receives the in-app purchase list from queryPurchasesAsync unchanged.
     */
    interface OnQueryPurchasesListener{
        void onSuccess(List<PurchaseData> purchaseData);

        void onError(int errorCode, String errorMessage);

        void onErrorNeedUpdateException();
    }

    /**
     * Receives the PurchaseData from a finished purchase flow, which can then be handed to
     * consumeAsync.
     */
    interface OnPayListener{
        void onSuccess(PurchaseData purchaseData);
        void onError(int errorCode, String errorMessage);

        void onErrorNeedUpdateException();
    }

    /**
     * Receives the queried products keyed by product id.
     */
    interface OnQueryProductsListener{
        void onSuccess(HashMap<String, ProductDetail> productDetailHashMap);
        void onError(int errorCode, String errorMessage);

        void onErrorNeedUpdateException();
    }
}
