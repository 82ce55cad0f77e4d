// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

/**
 * Thrown when the HTTP client in use can't do what was asked of it.
 */
public class UnsupportedFeatureException extends RuntimeException {

    /**
     * @param feature what can't be done, e.g. "authenticate with NTLM"
     * @param hint    what to do instead, or null
     */
    public UnsupportedFeatureException(String feature, String hint) {
        super("This HTTP client can't " + feature + (hint == null ? "" : "; " + hint) + ".");
    }
}
