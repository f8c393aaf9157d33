/*
 * Runnable walkthrough under Robolectric: it launches the launcher activity, resumes a React
 * context on it and calls both modules' methods by name through reflection. Each call gets a
 * promise that prints how it settled. Nothing is asserted; the output shows, in call order, cookie
 * storage and reads, a non-string value, the authentication cookie, clearing, and the three
 * biometrics checks.
 */
package com.amazonaws.quicksight.mobile;

import android.app.Application;
import android.content.Intent;

import com.amazonaws.quicksight.mobile.react.QuickSightPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android does and calls the native modules as its JavaScript would, printing
 * what each promise settles with. Run it with: mvn -B test -Dtest=QuickSightAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class QuickSightAppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the activity observer's flag is clear before
        // the modules are called.
        QuickSightActivity activity = Robolectric.buildActivity(QuickSightActivity.class, launcher).setup().get();
        System.out.println("Started " + app.getClass().getSimpleName() + " and " + activity.getClass().getSimpleName());

        ReactApplicationContext context = new ReactApplicationContext(app);
        // onHostResume makes this activity the context's current one, which modules that show UI
        // look up.
        context.onHostResume(activity);
        List<NativeModule> modules = new QuickSightPackage().createNativeModules(context);
        NativeModule cookies = modules.get(0);
        NativeModule biometrics = modules.get(1);

        call(cookies, "putForURL", "https://quicksight.aws.amazon.com/",
                JavaOnlyMap.of("theme", "dark", "token", "a=b"), JavaOnlyMap.of("Path", "/", "Max-Age", "3600"),
                JavaOnlyArray.of("Secure"));
        call(cookies, "getForURL", "https://quicksight.aws.amazon.com/");
        // Passes a number instead of a string as the cookie value; the unit tests expect putForURL
        // to reject this with INVALID_INPUT_TYPE.
        call(cookies, "putForURL", "https://quicksight.aws.amazon.com/", JavaOnlyMap.of("theme", 1),
                new JavaOnlyMap(), new JavaOnlyArray());
        call(cookies, "setAuthenticationCookie", "https://quicksight.aws.amazon.com/", JavaOnlyMap.of("session", "s1"));
        call(cookies, "clearAll");
        call(cookies, "getForURL", "https://quicksight.aws.amazon.com/");
        call(biometrics, "deviceHasProtectedLockScreen");
        call(biometrics, "getSupportedBiometry");
        call(biometrics, "getSupportBiometryAndroidX");
    }

    /** Calls a @ReactMethod by name, as the bridge does, with a promise as its last argument. */
    private static void call(NativeModule module, String name, Object... args) throws Exception {
        String label = module.getName() + "." + name;
        // Only the first callback argument is printed: the settled value, or for a rejection the
        // map whose code and message are read.
        Callback resolve = values -> System.out.println(label + " resolved: " + values[0]);
        Callback reject = values -> System.out.println(label + " rejected: "
                + ((ReadableMap) values[0]).getString("code") + " (" + ((ReadableMap) values[0]).getString("message") + ")");
        // copyOf adds one null slot at the end, which then holds the promise, matching the
        // methods' last parameter.
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = new PromiseImpl(resolve, reject);
        // Every public method with that name is invoked. An unknown name therefore prints nothing,
        // and an overload with a different parameter count makes invoke throw
        // IllegalArgumentException.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.invoke(module, withPromise);
            }
        }
    }
}
