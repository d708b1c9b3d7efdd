package com.norravia.sdkcall.tools.api;

/** What the SDK is doing: billing reports its failures to Unity only while it is PAY. */
public enum SDKStatus {
    INIT,
    PAY
}
