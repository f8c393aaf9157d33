/*
 * Test helper that pairs a React Native PromiseImpl with two lists, so a test can call a module
 * method and then assert the resolved values or the codes it rejected with.
 */
package com.amazonaws.quicksight.mobile;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what a promise settles with, as JavaScript receives it: the resolved value, or the code
 * of each rejection.
 */
public final class SettledPromise {
    public final List<Object> resolved = new ArrayList<>();
    public final List<String> rejected = new ArrayList<>();
    public final Promise promise = new PromiseImpl(
            args -> resolved.add(args[0]),
            args -> rejected.add(((ReadableMap) args[0]).getString("code")));
}
