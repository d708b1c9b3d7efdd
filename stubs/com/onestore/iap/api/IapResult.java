package com.onestore.iap.api;

/** Stand-in for ONE Store's IapResult: the results the store answers with; see PurchaseClient. */
public enum IapResult {
    RESULT_OK(0, "Success"),
    RESULT_USER_CANCELED(1, "User pressed back or canceled a dialog"),
    RESULT_SERVICE_UNAVAILABLE(2, "The network connection is down"),
    RESULT_BILLING_UNAVAILABLE(3, "This billing API version is not supported for the type requested"),
    RESULT_ITEM_UNAVAILABLE(4, "Requested product is not available for purchase"),
    RESULT_DEVELOPER_ERROR(5, "Invalid arguments provided to the API"),
    RESULT_ERROR(6, "Fatal error during the API action"),
    RESULT_ITEM_ALREADY_OWNED(7, "Failure to purchase since item is already owned"),
    RESULT_ITEM_NOT_OWNED(8, "Failure to consume since item is not owned"),
    RESULT_FAIL(9, "The store's answer could not be read"),
    RESULT_NEED_LOGIN(10, "The user must log in to the store"),
    RESULT_NEED_UPDATE(11, "The store must be updated");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static IapResult getResult(int code) {
        for (IapResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return RESULT_FAIL;
    }
}
