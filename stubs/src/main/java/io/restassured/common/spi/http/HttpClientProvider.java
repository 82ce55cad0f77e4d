// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

/**
 * Found through {@link java.util.ServiceLoader}; the host picks a provider by its {@link #name()}.
 */
public interface HttpClientProvider {

    String name();

    String displayName();

    String artifact();

    String libraryDescription();

    ClientSharing sharing();

    /**
     * What {@link ClientCustomizer#applyTo(Object)} is handed.
     */
    Class<?> builderType();

    HttpClientInstance newClient(ClientSettings settings);
}
