// Stand-in for fuel-android's AndroidEnvironment (served only as an AAR): Fuel looks this class up
// by name and, when it exists, runs response callbacks through its executor on the main looper.
package com.github.kittinunf.fuel.android.util;

import android.os.Handler;
import android.os.Looper;

import com.github.kittinunf.fuel.core.Environment;

import java.util.concurrent.Executor;

public class AndroidEnvironment implements Environment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Executor callbackExecutor = handler::post;

    @Override
    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    @Override
    public void setCallbackExecutor(Executor executor) {
        this.callbackExecutor = executor;
    }
}
