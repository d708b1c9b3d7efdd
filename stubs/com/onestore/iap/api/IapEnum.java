package com.onestore.iap.api;

/** Stand-in for ONE Store's IapEnum: the product types. */
public class IapEnum {
    public enum ProductType {
        IN_APP("inapp");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
