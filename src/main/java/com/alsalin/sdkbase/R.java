package com.alsalin.sdkbase;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int sdk_names = 2130903040;

        private array() {
        }
    }

    public static final class string {
        public static final int app_name = 2131624008;

        private string() {
        }
    }
}
