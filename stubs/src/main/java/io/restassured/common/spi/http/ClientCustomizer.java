// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

/**
 * Changes a client's builder, of the provider's {@link HttpClientProvider#builderType()}, before it is built.
 */
@FunctionalInterface
public interface ClientCustomizer {

    void applyTo(Object builder);
}
