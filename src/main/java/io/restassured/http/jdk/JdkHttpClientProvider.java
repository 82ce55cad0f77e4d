/*
 * Describes the JDK-based client to REST Assured: its short and display names, its artifact, the
 * running Java version, shared clients, and HttpClient.Builder as the type customizers are applied
 * to. newClient passes the settings to JdkHttpClientInstance.
 */
package io.restassured.http.jdk;

import io.restassured.common.spi.http.ClientSettings;
import io.restassured.common.spi.http.ClientSharing;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpClientProvider;

import java.net.http.HttpClient;

/**
 * Creates {@link HttpClientInstance}s built upon the HTTP client that ships with the JDK.
 */
public final class JdkHttpClientProvider implements HttpClientProvider {

    @Override
    public String name() {
        return "jdk";
    }

    @Override
    public String displayName() {
        return "the JDK HTTP client";
    }

    @Override
    public String artifact() {
        return "io.rest-assured:http-client-jdk";
    }

    @Override
    public String libraryDescription() {
        return "Java " + Runtime.version();
    }

    @Override
    public ClientSharing sharing() {
        return ClientSharing.SHARED;
    }

    @Override
    public Class<?> builderType() {
        return HttpClient.Builder.class;
    }

    @Override
    public HttpClientInstance newClient(ClientSettings settings) {
        // Throws UnsupportedFeatureException for a proxy with the https scheme; the HttpClients
        // themselves are built on first request.
        return new JdkHttpClientInstance(settings);
    }
}
