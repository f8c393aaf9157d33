/*
 * React Native bridge module, registered as RNCookieManager, that writes, reads and clears cookies
 * through React's ForwardingCookieHandler and keeps a static authentication cookie list. putForURL
 * checks every input's type, builds OkHttp cookies with createCookie, turns them into Set-Cookie
 * strings and hands them to the handler keyed by the URL. getForURL asks the handler for the
 * Cookie header it would send and splits it into a name-to-value object. setAuthenticationCookie
 * replaces the static list that getAuthCookie hands to QuickSightCookieJarContainer for outgoing
 * requests. Bridge methods report their outcome only through the promise, rejecting with the error
 * codes declared below.
 */
package com.amazonaws.quicksight.mobile.react;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.network.ForwardingCookieHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;

public class CookieManagerModule extends ReactContextBaseJavaModule {

    /**
     * Shared by every module instance and read by the cookie jar on each request;
     * setAuthenticationCookie reassigns it rather than editing it, and the list from
     * Collections.singletonList is immutable, so adding to it throws.
     */
    private static List<Cookie> authCookie = new ArrayList<>();

    /**
     * Returns the live list without copying; an empty list means no authentication cookie is set.
     */
    public static List<Cookie> getAuthCookie() {
        return authCookie;
    }

    public CookieManagerModule(ReactApplicationContext context) {
        super(context);

        // Created once per module with its React context; every put, get and clear below goes
        // through this one handler.
        cookieHandler = new ForwardingCookieHandler(context);
    }

    private ForwardingCookieHandler cookieHandler;

    /**
     * Pattern for Expires values: English day and month abbreviations, two-digit day, four-digit
     * year, 24-hour time and a zone name; the parser pairs it with Locale.US so the names parse
     * whatever the device locale is.
     */
    private static final String RFC_1123_DATE_TIME = "EEE, dd MMM yyyy HH:mm:ss z";

    /**
     * Error codes passed as the first argument of promise.reject, so JavaScript callers can tell
     * failures apart by code.
     */
    private static final String GET_COOKIE_ERROR = "GET_COOKIE_ERROR";
    private static final String SET_COOKIE_ERROR = "SET_COOKIE_ERROR";
    private static final String SET_COOKIE_INCORRECT_DATE_ERROR = "SET_COOKIE_INCORRECT_DATE_ERROR";
    private static final String URI_SYNTAX_ERROR = "URI_SYNTAX_ERROR";
    private static final String CLEAR_COOKIES_ERROR = "CLEAR_COOKIES_ERROR";
    private static final String RESULT_CAST_ERROR = "RESULT_CAST_ERROR";

    /**
     * Header key the handler reads when storing; every cookie built in one call goes into the list
     * under this single key.
     */
    private static final String HEADERS_COOKIE_NAME = "Set-Cookie";
    private static final String SET_COOKIE_SECURE = "Secure";
    private static final String SET_COOKIE_HTTPONLY = "HttpOnly";

    /**
     * Applies the recognized valued attributes; key matching is case-sensitive and unknown keys
     * are skipped without error. Expires and Max-Age both set the expiry, so when both are present
     * the one the iterator reaches last wins.
     */
    private Cookie.Builder addPropertiesWithValue(Cookie.Builder builder, ReadableMap cookieProperties)
        throws ParseException {
        ReadableMapKeySetIterator it = cookieProperties.keySetIterator();
        while(it.hasNextKey()) {
            String key = it.nextKey();
            // Assumes a string value; putForURL checks every value's type before this runs.
            String val = cookieProperties.getString(key);
            SimpleDateFormat dateFormat;
            switch (key){
                case "Domain":
                    // Replaces the URL host that createCookie set as the default domain.
                    builder.domain(val);
                    break;

                case "Path":
                    builder.path(val);
                    break;

                case "Expires":
                    dateFormat = new SimpleDateFormat(RFC_1123_DATE_TIME, Locale.US);
                    // A value the pattern cannot read throws ParseException, which putForURL
                    // reports as SET_COOKIE_INCORRECT_DATE_ERROR.
                    Date date =  dateFormat.parse(val);
                    builder.expiresAt(date.getTime());
                    break;

                case "Max-Age":
                    // Seconds are counted from the time of the call, so "3600" expires one hour
                    // later. A non-numeric value throws NumberFormatException, which putForURL
                    // reports as SET_COOKIE_ERROR.
                    long maxAge = Long.valueOf(val);
                    builder.expiresAt(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(maxAge));
                    break;

            }
        }
        return builder;
    }

    /**
     * Applies the valueless flags; only the exact strings Secure and HttpOnly have an effect,
     * other entries are ignored and a repeated flag just sets it again.
     */
    private Cookie.Builder addPropertiesWithoutValue(Cookie.Builder builder, ReadableArray cookieProperties) {
        // An empty array leaves the builder untouched, the same result the loop would give.
        if(cookieProperties.size() == 0) {
            return builder;
        }
        for (int i = 0; i < cookieProperties.size(); i++) {
            String key = cookieProperties.getString(i);
            switch (key){
                case SET_COOKIE_SECURE:
                    builder.secure();
                    break;

                case SET_COOKIE_HTTPONLY:
                    builder.httpOnly();
                    break;

            }
        }
        return builder;
    }
    /**
     * Builds one OkHttp cookie whose domain defaults to host; the valued attributes are applied
     * first and the flags after, then build() produces the cookie.
     */
    private Cookie createCookie(String host,
            String cookieKey,
            String cookieValue,
            @NonNull ReadableMap cookieProperties,
            @NonNull ReadableArray cookiePropertyWithoutValues
    ) throws ParseException {
        Cookie.Builder builder = new Cookie.Builder().name(cookieKey).value(cookieValue).domain(host);

        return  addPropertiesWithoutValue(addPropertiesWithValue(builder, cookieProperties), cookiePropertyWithoutValues).build();
    }

  /**
   * Builds one Set-Cookie string for each name/value entry in cookieNamesAndValues. All of them
   * share the valued attributes from the second map and the flags from the array. An empty map
   * gives an empty list.
   */
  private List<String> createListOfCookies(String host,
      ReadableMap cookieNamesAndValues,
      ReadableMap cookiePropertiesWithValues,
      @NonNull ReadableArray cookiePropertyWithoutValuesFlag
  ) throws ParseException {
        List<String> cookies = new ArrayList<>();
        ReadableMapKeySetIterator it = cookieNamesAndValues.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            // toString renders the cookie in Set-Cookie header form, which is what the handler
            // expects under that header name.
            cookies.add(createCookie(host, key, cookieNamesAndValues.getString(key), cookiePropertiesWithValues,
                cookiePropertyWithoutValuesFlag).toString());
        }
        return cookies;
    }

    /**
     * The later getString calls expect string values, so any other type rejects the promise and
     * returns false.
     */
    private boolean validateReadableMapValuesAreStrings(ReadableMap map, Promise promise) {
        ReadableMapKeySetIterator it = map.keySetIterator();
        while (it.hasNextKey()) {
            // Stops at the first non-string value, so the promise is rejected only once.
            if (map.getType(it.nextKey()) != ReadableType.String) {
                promise.reject("INVALID_INPUT_TYPE", "Expected a String in properties when trying to set cookie");
                return false;
            }
        }
        return true;
    }

    /**
     * Array counterpart of the map check: any non-string element rejects the promise and returns
     * false, while an empty array passes.
     */
    private boolean validatePropertiesWithoutValue(ReadableArray arr, Promise promise) {
        for(int i=0; i < arr.size(); i++) {
            if (arr.getType(i) != ReadableType.String) {
                promise.reject("INVALID_INPUT_TYPE", "Expected a String in properties when trying to set cookie");
                return false;
            }
        }
        return true;
    }

    /**
     * Stores cookies for the URL's host. cookieNamesAndValues holds the cookie names and values,
     * cookiePropertiesWithValues holds the shared Domain, Path, Expires and Max-Age attributes,
     * and the flag array holds Secure and HttpOnly. Resolves with null once the handler has stored
     * them.
     */
    @ReactMethod
    public void putForURL(String url,
                          ReadableMap cookieNamesAndValues,
                          ReadableMap cookiePropertiesWithValues,
                          @NonNull ReadableArray cookiePropertyWithoutValuesFlag,
                          Promise promise) {
        // Each check rejects the promise itself on failure and the short-circuit stops at the
        // first failure, so the promise is settled once and nothing is stored unless all three
        // pass.
        if (!validateReadableMapValuesAreStrings(cookieNamesAndValues, promise)
                || !validateReadableMapValuesAreStrings(cookiePropertiesWithValues, promise)
                || !validatePropertiesWithoutValue(cookiePropertyWithoutValuesFlag, promise)) {
            return;
        }

        try {
            // A malformed URL throws URISyntaxException here, before any cookie is built.
            URI uri = new URI(url);
            Map<String, List<String>> headers = new HashMap<>();
            // For names a and b this puts two strings in one list, both with the URL host as the
            // default domain.
            headers.put(HEADERS_COOKIE_NAME, createListOfCookies(uri.getHost(), cookieNamesAndValues, cookiePropertiesWithValues, cookiePropertyWithoutValuesFlag));
            // An IOException from the handler, or an IllegalArgumentException from building a
            // cookie such as a non-numeric Max-Age, ends up as SET_COOKIE_ERROR.
            cookieHandler.put(uri, headers);
            promise.resolve(null);
        } catch (URISyntaxException e) {
            promise.reject(URI_SYNTAX_ERROR, e);
        } catch (IOException | IllegalArgumentException e) {
            promise.reject(SET_COOKIE_ERROR, e);
        } catch (ParseException e) {
            promise.reject(SET_COOKIE_INCORRECT_DATE_ERROR, e);
        }
    }

    /**
     * Resolves with an object mapping each cookie name the handler would send for the URL to its
     * value, e.g. the header "a=1; b=x=y" gives {a: "1", b: "x=y"}; entries without '=' are
     * dropped, and names are trimmed but values are not.
     */
    @ReactMethod
    public void getForURL(String url, Promise promise) {
        try {
            URI uri = new URI(url);
            // The empty map stands in for the request's headers; the handler answers with the
            // headers it would add for this URI.
            Map<String, List<String>> headers = cookieHandler.get(uri, new HashMap<String, List<String>>());
            // Null when nothing is stored for the URL, and then an empty object is resolved.
            List<String> cookies = headers.get("Cookie");
            WritableMap resultAsJSON = Arguments.createMap();

            if (cookies != null) {
                //get first item because we assume all cookies are already in one string
                String[] cookiesEntries = cookies.get(0).split(";");
                for (String cookiesEntry : cookiesEntries) {
                  //split on the first '=' only, since the value itself may contain '='
                  String[] cookieEntryPair = cookiesEntry.split("=", 2);
                    if (cookieEntryPair.length > 1) {
                      resultAsJSON.putString(cookieEntryPair[0].trim(), cookieEntryPair[1]);
                    }
                }
            }
            promise.resolve(resultAsJSON);

        } catch (URISyntaxException e) {
            promise.reject(URI_SYNTAX_ERROR, e);
        } catch (IOException e) {
            promise.reject(GET_COOKIE_ERROR, e);
        }
    }

    /**
     * Clears the whole store, not one URL; the promise is settled only when the handler's callback
     * runs.
     */
    @ReactMethod
    public void clearAll(final Promise promise) {
        cookieHandler.clearCookies(new Callback() {
            @Override
            public void invoke(Object... args) {
                try {
                    // The first callback argument must be a Boolean; any other type throws
                    // ClassCastException and the promise is rejected with RESULT_CAST_ERROR.
                    boolean result = (boolean) args[0];
                    if (result) {
                        promise.resolve(null);
                    } else {
                        promise.reject(CLEAR_COOKIES_ERROR, "Clear cookies returned false result");
                    }
                } catch (ClassCastException e) {
                    promise.reject(RESULT_CAST_ERROR, e);
                }
            }
        });
    }

    /**
     * JavaScript reaches this module under the returned name, so renaming it breaks every caller.
     */
    @Override
    public String getName() {
        return "RNCookieManager";
    }

    /*
    * Stores the authentication cookie that is added to requests for amazon.com hosts.
    * A null url, or a null or empty cookie, clears it.
    * */
    @ReactMethod
    public void setAuthenticationCookie(String url,
                                                          ReadableMap cookie,
                                                          Promise promise) {

        // Any missing input, including a map with no keys, clears the authentication cookie and
        // resolves rather than rejecting.
        if(url == null || cookie == null || !cookie.keySetIterator().hasNextKey()) {
            authCookie = new ArrayList<Cookie>();
            promise.resolve(null);
            return;
        }
        // Only the first key the iterator yields is used; for {token: "abc", extra: "x"} just one
        // entry is stored, and which one depends on iteration order.
        ReadableMapKeySetIterator it = cookie.keySetIterator();
         if (it.hasNextKey()) {
                String key = it.nextKey();
                // A non-string value rejects the promise and leaves the previous authentication
                // cookie in place.
                if (cookie.getType(key) != ReadableType.String) {
                    promise.reject("INVALID_INPUT_TYPE", "Expected a String in properties when trying to set authentication cookie");
                    return;
                }
                String cookieValue = cookie.getString(key);
                try {

                    // The empty property map and flag array mean no path, expiry, Secure or
                    // HttpOnly attribute and the URL host as domain; the new one-element list
                    // replaces the old one in a single assignment.
                    authCookie = Collections.singletonList(
                            createCookie(
                            new URI(url).getHost(),
                            key, cookieValue,
                            new WritableNativeMap(),
                            new WritableNativeArray()));

                    promise.resolve(null);
                } catch (URISyntaxException e) {
                    promise.reject(URI_SYNTAX_ERROR, e);
                } catch (ParseException e) {
                    promise.reject(SET_COOKIE_INCORRECT_DATE_ERROR, e);
                }
            }

    }

}
