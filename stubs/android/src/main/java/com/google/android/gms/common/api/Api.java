/*
 * STAND-IN for com.google.android.gms.common.api.Api (the Play services client cannot run under
 * Robolectric; see stubs/android). Only names an API that GoogleApiClient.Builder.addApi takes.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
