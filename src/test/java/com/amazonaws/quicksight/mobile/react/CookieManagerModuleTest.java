/*
 * Robolectric tests of the cookie module as the package creates it. They call its methods directly
 * with SettledPromise helpers and check each outcome two ways: through getForURL, and through the
 * cookie jar that React Native networking would send from. They cover attributes and the Secure
 * flag, clearing, the authentication cookie and its removal, which cookies reach which host, and
 * one rejection code per kind of bad input.
 */
package com.amazonaws.quicksight.mobile.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.quicksight.mobile.SettledPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.CookieJarContainer;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.modules.network.OkHttpClientProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;

@RunWith(RobolectricTestRunner.class)
public class CookieManagerModuleTest {

    private ReactApplicationContext context;
    private CookieManagerModule cookies;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        cookies = (CookieManagerModule) new QuickSightPackage().createNativeModules(context).get(0);
        // A null URL removes the authentication cookie, as authenticationCookieIsSentUntilCleared
        // shows, so one left by another test is not sent here.
        cookies.setAuthenticationCookie(null, null, new SettledPromise().promise);
    }

    private SettledPromise put(String url, JavaOnlyMap values, JavaOnlyMap properties, JavaOnlyArray flags) {
        SettledPromise settled = new SettledPromise();
        cookies.putForURL(url, values, properties, flags, settled.promise);
        return settled;
    }

    private Map<String, Object> get(String url) {
        SettledPromise settled = new SettledPromise();
        cookies.getForURL(url, settled.promise);
        // Reads the first resolved value at once, so it relies on getForURL settling synchronously
        // and throws IndexOutOfBoundsException if the call rejected instead.
        return ((ReadableMap) settled.resolved.get(0)).toHashMap();
    }

    /** The cookie jar of React Native's networking client, joined as its NetworkingModule does. */
    private CookieJarContainer networkingCookieJar() {
        CookieJarContainer jar = (CookieJarContainer) OkHttpClientProvider.createClient(context).cookieJar();
        // Uses the same JavaNetCookieJar over ForwardingCookieHandler that React Native's
        // NetworkingModule sets, so loadForRequest shows the cookies a request from JavaScript
        // would carry.
        jar.setCookieJar(new JavaNetCookieJar(new ForwardingCookieHandler(context)));
        return jar;
    }

    private static List<String> names(List<Cookie> sent) {
        List<String> names = new ArrayList<>();
        for (Cookie cookie : sent) {
            names.add(cookie.name());
        }
        // Sorted so the assertions do not depend on the order in which the jar returns cookies.
        Collections.sort(names);
        return names;
    }

    @Test
    public void putForUrlStoresCookiesThatGetForUrlReturns() {
        // Stores a=1 and b=x=y on path /app for one hour, as Secure and HttpOnly; b's value holds
        // an '=' and still comes back whole below.
        SettledPromise settled = put("https://example.com/app", JavaOnlyMap.of("a", "1", "b", "x=y"),
                JavaOnlyMap.of("Path", "/app", "Max-Age", "3600"), JavaOnlyArray.of("Secure", "HttpOnly"));

        // putForURL resolves with null, which is recorded as one null entry.
        assertEquals(Collections.singletonList(null), settled.resolved);
        assertEquals(JavaOnlyMap.of("a", "1", "b", "x=y").toHashMap(), get("https://example.com/app"));
        // Secure cookies are not returned for plain http
        assertEquals(Collections.emptyMap(), get("http://example.com/app"));
    }

    @Test
    public void clearAllRemovesEveryCookie() {
        put("https://example.com", JavaOnlyMap.of("a", "1"), new JavaOnlyMap(), new JavaOnlyArray());
        SettledPromise settled = new SettledPromise();
        cookies.clearAll(settled.promise);

        assertEquals(Collections.singletonList(null), settled.resolved);
        // After clearAll, getForURL still resolves, with an empty map.
        assertEquals(Collections.emptyMap(), get("https://example.com"));
    }

    @Test
    public void authenticationCookieIsSentUntilCleared() {
        CookieJarContainer jar = networkingCookieJar();
        HttpUrl amazon = HttpUrl.get("https://amazon.com/");
        cookies.setAuthenticationCookie("https://amazon.com", JavaOnlyMap.of("session", "t"), new SettledPromise().promise);
        // With a URL, the session cookie is sent to that host; calling again with a null URL and
        // the same values stops it being sent.
        assertEquals(Collections.singletonList("session"), names(jar.loadForRequest(amazon)));

        cookies.setAuthenticationCookie(null, JavaOnlyMap.of("session", "t"), new SettledPromise().promise);
        assertTrue(jar.loadForRequest(amazon).isEmpty());
    }

    @Test
    public void networkingSendsStoredAndAuthenticationCookies() {
        CookieJarContainer jar = networkingCookieJar();
        put("https://quicksight.aws.amazon.com", JavaOnlyMap.of("a", "1", "bad", "\u00e9t\u00e9"), new JavaOnlyMap(), new JavaOnlyArray());
        put("https://notamazon.com", JavaOnlyMap.of("c", "3"), new JavaOnlyMap(), new JavaOnlyArray());
        cookies.setAuthenticationCookie("https://aws.amazon.com", JavaOnlyMap.of("session", "t"), new SettledPromise().promise);

        // The session cookie set for one host also goes to a request for a subdomain of that host.
        // The cookie c stays with its own host, and the entry stored as bad is not among the
        // cookies sent.
        assertEquals(Arrays.asList("a", "session"), names(jar.loadForRequest(HttpUrl.get("https://quicksight.aws.amazon.com/"))));
        assertEquals(Collections.singletonList("c"), names(jar.loadForRequest(HttpUrl.get("https://notamazon.com/"))));
    }

    @Test
    public void putForUrlRejectsBadInputOnce() {
        // Two non-string values and a non-string flag still produce a single code, so the module
        // stops at the first bad input and rejects once.
        SettledPromise notString = put("https://example.com", JavaOnlyMap.of("a", 1, "b", 2), new JavaOnlyMap(), JavaOnlyArray.of(true));
        // A space in the host makes the URL unparsable.
        SettledPromise badUrl = put("https://exa mple.com", JavaOnlyMap.of("a", "1"), new JavaOnlyMap(), new JavaOnlyArray());
        SettledPromise badDate = put("https://example.com", JavaOnlyMap.of("a", "1"), JavaOnlyMap.of("Expires", "tomorrow"), new JavaOnlyArray());
        // An Expires that is not a date has its own code, while a Max-Age that is not a number
        // falls under the general SET_COOKIE_ERROR.
        SettledPromise badMaxAge = put("https://example.com", JavaOnlyMap.of("a", "1"), JavaOnlyMap.of("Max-Age", "an hour"), new JavaOnlyArray());
        SettledPromise badAuth = new SettledPromise();
        cookies.setAuthenticationCookie("https://amazon.com", JavaOnlyMap.of("session", 1), badAuth.promise);

        assertEquals(Collections.singletonList("INVALID_INPUT_TYPE"), notString.rejected);
        assertEquals(Collections.singletonList("URI_SYNTAX_ERROR"), badUrl.rejected);
        assertEquals(Collections.singletonList("SET_COOKIE_INCORRECT_DATE_ERROR"), badDate.rejected);
        assertEquals(Collections.singletonList("SET_COOKIE_ERROR"), badMaxAge.rejected);
        assertEquals(Collections.singletonList("INVALID_INPUT_TYPE"), badAuth.rejected);
        // Checks that none of the first three resolved in addition to rejecting.
        assertTrue(notString.resolved.isEmpty() && badUrl.resolved.isEmpty() && badDate.resolved.isEmpty());
    }
}
