// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

import java.net.PasswordAuthentication;
import java.time.Duration;

public final class RequestOptions {

    private final boolean expectContinue;
    private final Duration readTimeout;
    private final PasswordAuthentication ntlm;

    /**
     * @param ntlm the NTLM credentials, null when NTLM isn't asked for
     */
    public RequestOptions(boolean expectContinue, Duration readTimeout, PasswordAuthentication ntlm) {
        this.expectContinue = expectContinue;
        this.readTimeout = readTimeout;
        this.ntlm = ntlm;
    }

    public boolean expectContinue() {
        return expectContinue;
    }

    public Duration readTimeout() {
        return readTimeout;
    }

    public PasswordAuthentication ntlm() {
        return ntlm;
    }
}
