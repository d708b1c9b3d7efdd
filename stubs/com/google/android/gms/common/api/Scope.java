package com.google.android.gms.common.api;

/** Stand-in for Play services' Scope: an OAuth scope by its URI. */
public class Scope {
    final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
