package com.amazonaws.quicksight.mobile.react;

import androidx.annotation.Nullable;

import com.facebook.react.modules.network.CookieJarContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * Custom CookieJarContainer that returns a sanitized list of cookies from loadForRequest().
 * Cookies that OkHttp cannot put into headers are dropped instead of raising exceptions.
 */
public class QuickSightCookieJarContainer implements CookieJarContainer {
  /**
   * Null until React Native installs a jar. While it is null, nothing is saved and requests carry
   * no cookies.
   */
  @Nullable
  private CookieJar cookieJar = null;

  @Override
  public void setCookieJar(CookieJar cookieJar) {
    this.cookieJar = cookieJar;
  }

  @Override
  public void removeCookieJar() {
    this.cookieJar = null;
  }

  @Override
  public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    if (this.cookieJar != null) {
      this.cookieJar.saveFromResponse(url, cookies);
    }
  }

  @Override
  public List<Cookie> loadForRequest(HttpUrl url) {
    if (this.cookieJar == null) {
      return Collections.emptyList();
    }

    final List<Cookie> allCookies;

    try {
      allCookies = this.cookieJar.loadForRequest(url);
    }
    catch(Exception e) {
      // rethrow with the URL
      throw new IllegalArgumentException("Request failing for URL: " + url.toString(), e);
    }

    // keep only the cookies OkHttp accepts as header values
    final ArrayList<Cookie> sanitizedCookies = new ArrayList<Cookie>();

    for (Cookie cookie : allCookies) {
      try {
        // validate that OkHttp can put cookies into Header objects - it throws if it passes bad string values
        new Headers.Builder().add(cookie.name(), cookie.value());
        sanitizedCookies.add(cookie);
      }
      catch(IllegalArgumentException e) {
        // invalid cookie is skipped
      }
    }

    // Added after sanitizing, so the authentication cookie skips the header check and is sent for
    // every matching host.
    final List<Cookie> authCookie = CookieManagerModule.getAuthCookie();

    if (authCookie != null && authCookie.size() > 0 && isAmazonHost(url.host())) {
      for (Cookie c : authCookie) {
        sanitizedCookies.add(c);
      }
    }

    return sanitizedCookies;
  }

  /**
   * Matches amazon.com and its subdomains, such as "quicksight.aws.amazon.com", but not
   * "notamazon.com".
   */
  private static boolean isAmazonHost(String host) {
    return host != null && (host.equals("amazon.com") || host.endsWith(".amazon.com"));
  }
}
