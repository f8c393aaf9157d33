/*
 * Supplies React Native's networking client: React's default builder with
 * QuickSightCookieJarContainer installed, so request cookies pass its filtering and
 * authentication-cookie step.
 */
package com.amazonaws.quicksight.mobile.react;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;

public class QuickSightOKHttpClientFactory implements OkHttpClientFactory {

    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        OkHttpClient.Builder client = OkHttpClientProvider.createClientBuilder();
        client.cookieJar(new QuickSightCookieJarContainer());

        return client.build();
    }
}
