package io.restassured.http.jdk;

import io.restassured.common.exception.ConnectionTimeoutException;
import io.restassured.common.exception.ResponseTimeoutException;
import io.restassured.common.spi.http.ClientCustomizer;
import io.restassured.common.spi.http.ClientSettings;
import io.restassured.common.spi.http.HostnameVerification;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpHeader;
import io.restassured.common.spi.http.HttpResponse;
import io.restassured.common.spi.http.HttpVersion;
import io.restassured.common.spi.http.ProxySettings;
import io.restassured.common.spi.http.RequestBody;
import io.restassured.common.spi.http.TlsSettings;
import io.restassured.common.spi.http.UnsupportedFeatureException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/**
 * A {@link HttpClientInstance} built upon the HTTP client that ships with the JDK.
 * <p>
 * It speaks HTTP/1.1, or HTTP/2 when that version is configured.
 */
final class JdkHttpClientInstance implements HttpClientInstance {

    /**
     * Looked up once; null when the running JDK's HttpClient has no close(), and then closing a
     * client does nothing.
     */
    private static final MethodHandle CLOSE =
            findVirtual(HttpClient.class, "close", MethodType.methodType(void.class));

    /**
     * Null when HttpRequest.Builder has no HEAD(); a HEAD request then goes through method("HEAD",
     * noBody()).
     */
    private static final MethodHandle HEAD =
            findVirtual(HttpRequest.Builder.class, "HEAD", MethodType.methodType(HttpRequest.Builder.class));

    /**
     * The longest writer body of a known length that is written to memory up front. A longer one, or one of
     * an unknown length, is streamed through a {@link WriterPipe} instead.
     */
    private static final long BUFFERED_WRITER_LIMIT = 1024L * 1024L;

    /**
     * The system property listing the authentication schemes the JDK client won't use towards a proxy for an
     * HTTPS tunnel.
     */
    private static final String TUNNELING_DISABLED_SCHEMES = "jdk.http.auth.tunneling.disabledSchemes";

    /**
     * Read once when the class loads. With the property unset, the default "Basic" counts as
     * disabling Basic, so setting the property later doesn't affect instances made with the
     * one-argument constructor.
     */
    private static final boolean TUNNELING_DISABLES_BASIC =
            disablesBasic(System.getProperty(TUNNELING_DISABLED_SCHEMES, "Basic"));

    /**
     * Headers the JDK client may refuse to set. When it refuses one of these, the failure is reported together
     * with the system property that would allow it.
     *
     * <p>{@code Expect} is checked in {@link #toJdkRequest} before it gets here: only {@code 100-continue} is
     * supported, through {@link HttpRequest.Builder#expectContinue(boolean)}.
     */
    private static final Set<String> RESTRICTED_HEADERS =
            Set.of("connection", "expect", "host", "upgrade");

    private static final int PROXY_AUTHENTICATION_REQUIRED = 407;

    /**
     * {@code connectionRequestTimeout} has no effect on the JDK client; the warning about it is logged once.
     */
    private static final AtomicBoolean WARNED_ABOUT_CONNECTION_REQUEST_TIMEOUT = new AtomicBoolean();

    private final ClientSettings settings;

    /**
     * Passed in by the two-argument constructor, so it can differ from the system property read at
     * class load.
     */
    private final boolean tunnelingDisablesBasic;

    /**
     * The value for a {@code Proxy-Authorization} header built from the proxy's user name and password, sent
     * to answer a {@code 407} challenge. {@code null} when no proxy user name is configured.
     */
    private final String proxyAuthorization;

    /**
     * The {@link HttpClient}s in use, built on first use: the secure one with the configured TLS settings for
     * HTTPS requests, the plain one for all other requests.
     */
    private volatile HttpClient plain;
    /**
     * Both fields are volatile so that the unsynchronized first read in clientFor sees a fully
     * built client.
     */
    private volatile HttpClient secure;

    JdkHttpClientInstance(ClientSettings settings) {
        this(settings, TUNNELING_DISABLES_BASIC);
    }

    /**
     * Fails before anything is built when the proxy scheme is https.
     */
    JdkHttpClientInstance(ClientSettings settings, boolean tunnelingDisablesBasic) {
        ProxySettings proxySettings = settings.proxy();
        if (proxySettings != null && "https".equalsIgnoreCase(proxySettings.scheme())) {
            throw new UnsupportedFeatureException(
                    "connect to a proxy over TLS (a proxy with the scheme https)", null);
        }
        // compareAndSet lets only one thread, across all instances, log the warning.
        if (isPositive(settings.connectionRequestTimeout())
                && WARNED_ABOUT_CONNECTION_REQUEST_TIMEOUT.compareAndSet(false, true)) {
            System.getLogger("io.restassured").log(System.Logger.Level.WARNING,
                    "httpClientConfig().connectionRequestTimeout(..) has no effect on the JDK HTTP client, "
                            + "which doesn't limit its connections, so a request never waits for one.");
        }
        this.settings = settings;
        this.tunnelingDisablesBasic = tunnelingDisablesBasic;
        this.proxyAuthorization = proxySettings != null && proxySettings.userName() != null
                ? basic(proxySettings.userName(), proxySettings.password()) : null;
    }

    /**
     * Customizers run after version, timeout, SSL context and proxy are set, so they can override
     * those. Redirects and the cookie handler are set after the customizers, so a customizer can't
     * change them.
     */
    private static HttpClient build(ClientSettings settings, SSLContext secureSslContext) {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .version(settings.version() == HttpVersion.HTTP_2
                        ? HttpClient.Version.HTTP_2
                        : HttpClient.Version.HTTP_1_1);
        if (isPositive(settings.connectTimeout())) {
            builder.connectTimeout(settings.connectTimeout());
        }
        if (secureSslContext != null) {
            builder.sslContext(secureSslContext);
        }
        // Without proxy settings, the system-wide default selector is consulted for every request.
        builder.proxy(settings.proxy() == null
                ? new DefaultProxySelector()
                : ProxySelector.of(InetSocketAddress.createUnresolved(settings.proxy().host(), settings.proxy().port())));
        for (ClientCustomizer customizer : settings.customizers()) {
            customizer.applyTo(builder);
        }
        // Redirects are left to REST Assured.
        builder.followRedirects(HttpClient.Redirect.NEVER);
        if (!settings.customizers().isEmpty()) {
            // REST Assured handles cookies itself, so a cookie handler a customizer may have set is replaced by
            // one that stores nothing.
            builder.cookieHandler(NoCookies.INSTANCE);
        }
        HttpClient client = builder.build();
        // The client is closed before failing, so a rejected client isn't left open (when close()
        // exists).
        if (client.authenticator().isPresent()) {
            close(client);
            throw new UnsupportedFeatureException(
                    "use an Authenticator set with customizeClient(..), since REST Assured answers "
                            + "authentication challenges itself",
                    "use auth() or a proxy with a user name and password instead");
        }
        return client;
    }

    /**
     * @param uri where the request is going, so that the {@link HttpClient} for it can be picked out: the one
     *            with the configured TLS settings for an HTTPS request, the plain one for any other, built on
     *            first use
     */
    private HttpClient clientFor(URI uri) throws SSLException {
        // HTTPS without TLS settings uses the plain client and its default SSLContext; the secure
        // client is only built when TLS settings exist.
        boolean secure = settings.tls() != null && "https".equalsIgnoreCase(uri.getScheme());
        HttpClient existing = secure ? this.secure : this.plain;
        if (existing != null) {
            return existing;
        }
        // Double-checked: each client is built at most once per instance, even when threads race
        // on first use.
        synchronized (this) {
            if (secure) {
                if (this.secure == null) {
                    this.secure = build(settings, sslContext(settings.tls()));
                }
                return this.secure;
            }
            if (this.plain == null) {
                this.plain = build(settings, defaultSslContext());
            }
            return this.plain;
        }
    }

    /**
     * Passing null key managers, trust managers and random source to init uses the JVM's installed
     * defaults. Checked failures are wrapped in SSLException so callers only see an IOException.
     */
    private static SSLContext defaultSslContext() throws SSLException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new SSLException("Failed to create the default SSLContext: " + e.getMessage(), e);
        }
    }

    /**
     * The {@link SSLContext} to hand the {@link HttpClient} — or, when hostnames are not verified strictly and
     * no relaxed protocol is set, one wrapped in a {@link HostnameCheckingSslContext}.
     */
    private static SSLContext sslContext(TlsSettings tls) throws SSLException {
        final SSLContext sslContext;
        try {
            sslContext = tls.createSslContext();
        } catch (IOException | GeneralSecurityException e) {
            throw new SSLException("Failed to create the SSLContext from the configured SSL settings: " + e.getMessage(), e);
        }
        // A relaxed protocol or strict verification leaves the context unwrapped. Otherwise it is
        // wrapped with the custom verifier for CUSTOM, and with null for any other mode.
        if (tls.relaxedProtocol() != null || tls.hostnames() == HostnameVerification.STRICT) {
            return sslContext;
        }
        return new HostnameCheckingSslContext(sslContext,
                tls.hostnames() == HostnameVerification.CUSTOM ? tls.hostnameVerifier() : null);
    }

    @Override
    public HttpResponse send(io.restassured.common.spi.http.HttpRequest request) throws IOException {
        // Fails before a client is built or a body stream is opened.
        if (request.options().ntlm() != null) {
            throw new UnsupportedFeatureException("authenticate with NTLM", null);
        }
        // The proxy credentials answer a 407 only when the request doesn't carry its own Proxy-Authorization.
        // For an HTTPS request they go to the tunnel, where the JDK may disable Basic.
        boolean answerProxyChallenge = proxyAuthorization != null
                && firstHeader(request, "Proxy-Authorization") == null;
        boolean secure = "https".equalsIgnoreCase(request.uri().getScheme());
        // Fails before anything is sent, and only when the proxy credentials would actually be
        // used for an HTTPS tunnel.
        if (answerProxyChallenge && secure && tunnelingDisablesBasic) {
            throw new UnsupportedFeatureException(
                    "log in to a proxy with Basic authentication for an HTTPS request, since "
                            + TUNNELING_DISABLED_SCHEMES + " disables Basic for HTTPS tunnels",
                    "start the JVM with -D" + TUNNELING_DISABLED_SCHEMES + "= (an empty value)");
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale, so "get" always
        // becomes "GET".
        String method = request.method().toUpperCase(Locale.ROOT);
        // Created before the try so that the catch can close any stream opened while building or
        // sending.
        OpenBodies bodies = new OpenBodies(request.body());
        try {
            HttpClient client = clientFor(request.uri());
            java.net.http.HttpResponse<InputStream> response =
                    exchange(client, toJdkRequest(method, request, null, bodies));
            // At most one retry. The second response is returned as it is, even if it is another
            // 407, and the same bodies tracker collects the streams opened by both attempts.
            if (response.statusCode() == PROXY_AUTHENTICATION_REQUIRED && answerProxyChallenge && offersBasic(response)) {
                // Retried with the proxy credentials when the body can be sent again.
                if (secure || request.body() == null || request.body().isRepeatable()) {
                    // The first response's stream is closed before the second exchange, so it
                    // isn't left open.
                    closeBody(response);
                    response = exchange(client, toJdkRequest(method, request, proxyAuthorization, bodies));
                }
            }
            return toResponse(method, response, bodies);
        } catch (IOException | RuntimeException | Error e) {
            // Without a response, nothing else closes the streams opened for the request body.
            bodies.close();
            throw e;
        }
    }

    private static java.net.http.HttpResponse<InputStream> exchange(HttpClient client, HttpRequest request)
            throws IOException {
        // HttpConnectTimeoutException extends HttpTimeoutException, so it must be caught first or
        // connect timeouts would surface as response timeouts.
        try {
            return client.send(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpConnectTimeoutException e) {
            throw new ConnectionTimeoutException(e.getMessage(), e);
        } catch (HttpTimeoutException e) {
            throw new ResponseTimeoutException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the InterruptedException is converted into an
            // IOException.
            Thread.currentThread().interrupt();
            InterruptedIOException interrupted = new InterruptedIOException("Interrupted while waiting for the response");
            interrupted.initCause(e);
            throw interrupted;
        }
    }

    /**
     * @param proxyAuthorization the value of a {@code Proxy-Authorization} header to add; {@code null} sends the
     *                           request as it stands
     * @param bodies             the request body streams opened on REST Assured's behalf
     */
    private static HttpRequest toJdkRequest(String method, io.restassured.common.spi.http.HttpRequest request,
                                            String proxyAuthorization, OpenBodies bodies) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(request.uri());
        // Turned on either by the request option or by an Expect: 100-continue header.
        boolean expectContinue = request.options().expectContinue();
        boolean contentTypeSet = false;
        for (HttpHeader header : request.headers()) {
            // An Expect header is not handed to the builder: only 100-continue is supported, through
            // expectContinue(true).
            if (header.name().equalsIgnoreCase("Expect")) {
                if (!header.value().equalsIgnoreCase("100-continue")) {
                    throw new UnsupportedFeatureException(
                            "send the header Expect: " + header.value() + ", only Expect: 100-continue", null);
                }
                expectContinue = true;
                continue;
            }
            // Matched without regard to case. The body's own content type is only added when no
            // Content-Type header was given.
            contentTypeSet |= header.name().equalsIgnoreCase("Content-Type");
            setHeader(builder, header.name(), header.value());
        }
        RequestBody body = request.body();
        if (body != null && body.getContentType() != null && !contentTypeSet) {
            builder.header("Content-Type", body.getContentType());
        }
        // Only passed for the retry, and the retry only happens when the request had no
        // Proxy-Authorization of its own, so the header is never sent twice.
        if (proxyAuthorization != null) {
            builder.header("Proxy-Authorization", proxyAuthorization);
        }
        if (expectContinue) {
            builder.expectContinue(true);
        }
        // The read timeout becomes the JDK's per-request timeout; expiry surfaces as
        // HttpTimeoutException and is mapped in exchange.
        if (isPositive(request.options().readTimeout())) {
            builder.timeout(request.options().readTimeout());
        }
        // A body is sent with whatever method was given, including GET or HEAD.
        if (body != null) {
            builder.method(method, publisher(body, bodies));
        } else if (method.equals("GET")) {
            builder.GET();
        } else if (method.equals("DELETE")) {
            builder.DELETE();
        } else if (method.equals("HEAD") && HEAD != null) {
            invoke(HEAD, builder);
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        return builder.build();
    }

    /**
     * The JDK builder throws IllegalArgumentException for headers it won't set. Only names in
     * RESTRICTED_HEADERS are reported with the property hint; any other rejection is rethrown as
     * it is.
     */
    private static void setHeader(HttpRequest.Builder builder, String name, String value) {
        try {
            builder.header(name, value);
        } catch (IllegalArgumentException e) {
            if (RESTRICTED_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                throw new UnsupportedFeatureException("send a " + name + " header",
                        "start the JVM with -Djdk.httpclient.allowRestrictedHeaders="
                                + name.toLowerCase(Locale.ROOT));
            }
            throw e;
        }
    }

    private static HttpRequest.BodyPublisher publisher(RequestBody body, OpenBodies bodies) throws IOException {
        // -1 means the length is unknown.
        long length = body.getContentLength();
        switch (body.getType()) {
            case BYTES:
                return HttpRequest.BodyPublishers.ofByteArray(body.getBytes());
            case FILE:
                return HttpRequest.BodyPublishers.ofFile(body.getFile().toPath());
            case STREAM:
                InputStream stream = body.getStream();
                // The supplier returns the same stream on every call; that stream is already
                // registered in OpenBodies by its constructor.
                return withLength(HttpRequest.BodyPublishers.ofInputStream(() -> stream), length);
            default:
                RequestBody.ContentWriter writer = body.getWriter();
                // The int cast can't overflow, since length is at most BUFFERED_WRITER_LIMIT
                // (1048576). A non-repeatable writer is never buffered, whatever its length.
                if (body.isRepeatable() && length != -1 && length <= BUFFERED_WRITER_LIMIT) {
                    // A repeatable body of a known, small length is written to memory up front.
                    ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);
                    writer.writeTo(out);
                    return HttpRequest.BodyPublishers.ofByteArray(out.toByteArray());
                }
                // Otherwise the writer writes into a pipe on its own thread; the pipe is registered so that it
                // is closed with the response.
                return withLength(HttpRequest.BodyPublishers.ofInputStream(() -> bodies.add(WriterPipe.start(writer))), length);
        }
    }

    /**
     * Announces the length of a body, when it is known; {@code -1} leaves the publisher as it is.
     */
    private static HttpRequest.BodyPublisher withLength(HttpRequest.BodyPublisher publisher, long length) {
        // For 0 the given publisher is dropped, so the supplier is never called and no writer
        // thread starts.
        if (length == -1) {
            return publisher;
        }
        // An empty body is sent without reading the stream at all.
        return length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.fromPublisher(publisher, length);
    }

    private static HttpResponse toResponse(String method, java.net.http.HttpResponse<InputStream> response,
                                           OpenBodies bodies) throws IOException {
        int statusCode = response.statusCode();
        InputStream body = response.body();
        // statusCode / 100 == 1 matches every 1xx status, e.g. 101 / 100 = 1.
        if (method.equals("HEAD") || statusCode / 100 == 1 || statusCode == 204 || statusCode == 304) {
            // These responses have no body; a stream handed back anyway is drained and closed here.
            if (body != null) {
                closeEmpty(body);
            }
            body = null;
        }
        List<HttpHeader> headers = new ArrayList<>();
        // Each value of a repeated header becomes its own HttpHeader.
        for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
            if (header.getKey().startsWith(":")) {
                continue; // HTTP/2 pseudo-headers, which REST Assured's interface has no use for
            }
            for (String value : header.getValue()) {
                headers.add(new HttpHeader(header.getKey(), value));
            }
        }
        // A malformed value makes the length unknown rather than failing the request.
        long contentLength;
        try {
            // firstValueAsLong throws NumberFormatException on a malformed value; a missing header
            // gives -1 through orElse.
            contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        } catch (NumberFormatException e) {
            contentLength = -1;
        }
        // The flag makes a second close() do nothing instead of draining again.
        if (body != null && contentLength == 0) {
            // A body announced as empty is drained to its end when it is closed, once.
            body = new FilterInputStream(body) {
                private final AtomicBoolean closed = new AtomicBoolean();

                @Override
                public void close() throws IOException {
                    if (closed.compareAndSet(false, true)) {
                        closeEmpty(in);
                    }
                }
            };
        }
        // Any version other than HTTP_2 is reported as HTTP/1.1.
        String protocolVersion = response.version() == HttpClient.Version.HTTP_2 ? "HTTP/2.0" : "HTTP/1.1";
        InputStream responseBody = body;
        // try-with-resources closes the request body streams even when closing the response body
        // throws.
        Closeable onClose = () -> {
            try (bodies) {
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        };
        return new HttpResponse(protocolVersion, statusCode, null, headers, contentLength, body, onClose);
    }

    /**
     * Reads a response body to its end and closes it.
     *
     * @param body the body to drain and close
     */
    private static void closeEmpty(InputStream body) throws IOException {
        // Closes the stream even when reading fails; the loop reads until end of stream rather
        // than stopping at the first empty read.
        try (InputStream stream = body) {
            byte[] buffer = new byte[64];
            while (body.read(buffer) != -1) {
                // draining
            }
        }
    }

    private static void closeBody(java.net.http.HttpResponse<InputStream> response) throws IOException {
        if (response.body() != null) {
            response.body().close();
        }
    }

    /**
     * Whether one of the proxy's {@code Proxy-Authenticate} challenges is for Basic.
     *
     * @param response the response carrying the proxy's challenges
     */
    private static boolean offersBasic(java.net.http.HttpResponse<?> response) {
        // The scheme is the first token before whitespace or a comma, e.g. "Basic realm=\"proxy\""
        // gives "Basic". Only the first challenge of each header value is looked at.
        for (String challenge : response.headers().allValues("Proxy-Authenticate")) {
            String scheme = challenge.trim().split("[\\s,]", 2)[0];
            if (scheme.equalsIgnoreCase("Basic")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a {@code jdk.http.auth.tunneling.disabledSchemes} value lists Basic.
     *
     * @param disabledSchemes the property's value, a comma-separated list of schemes
     */
    static boolean disablesBasic(String disabledSchemes) {
        // Entries are trimmed and compared without regard to case, e.g. "Digest, basic" gives
        // true.
        for (String scheme : disabledSchemes.split(",")) {
            if (scheme.trim().equalsIgnoreCase("Basic")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value of the first header bearing the given name, or {@code null}.
     *
     * @param name a header name, without respect for its case
     */
    private static String firstHeader(io.restassured.common.spi.http.HttpRequest request, String name) {
        for (HttpHeader header : request.headers()) {
            if (header.name().equalsIgnoreCase(name)) {
                return header.value();
            }
        }
        return null;
    }

    /**
     * The value of a Basic authorization header for a user name and a password.
     *
     * @param userName the user name
     * @param password the password, null being the empty one
     */
    private static String basic(String userName, String password) {
        String userNameAndPassword = userName + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(userNameAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether a timeout is set: neither {@code null}, zero nor negative.
     *
     * @param timeout the timeout to check
     */
    private static boolean isPositive(Duration timeout) {
        // Null, zero and negative all mean no timeout is applied.
        return timeout != null && !timeout.isZero() && !timeout.isNegative();
    }

    @Override
    public void close() {
        // A client that was never built is null and is skipped.
        close(plain);
        close(secure);
    }

    /**
     * @param client an {@link HttpClient} in use, or {@code null}
     */
    private static void close(HttpClient client) {
        if (CLOSE != null && client != null) {
            invoke(CLOSE, client);
        }
    }

    @Override
    public String toString() {
        return "JdkHttpClientInstance[" + settings + "]";
    }

    private static MethodHandle findVirtual(Class<?> type, String name, MethodType methodType) {
        try {
            // Returns null when the method doesn't exist or isn't public, so callers check for
            // null before invoking.
            return MethodHandles.publicLookup().findVirtual(type, name, methodType);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return null;
        }
    }

    private static void invoke(MethodHandle method, Object value) {
        try {
            method.invoke(value);
        } catch (RuntimeException | Error e) {
            // Unchecked throwables pass through unchanged; only checked ones are wrapped.
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forwards to the system-wide default {@link ProxySelector} as it is at each call, or selects no proxy when
     * there is none.
     */
    private static final class DefaultProxySelector extends ProxySelector {

        @Override
        public List<Proxy> select(URI uri) {
            // The default selector is looked up on every call, so a later ProxySelector.setDefault
            // takes effect for clients already built.
            ProxySelector systemSelector = ProxySelector.getDefault();
            return systemSelector == null ? List.of(Proxy.NO_PROXY) : systemSelector.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
            ProxySelector systemSelector = ProxySelector.getDefault();
            if (systemSelector != null) {
                systemSelector.connectFailed(uri, socketAddress, e);
            }
        }
    }

    /**
     * Tracks streams opened for a request body, so that they can be closed with the response.
     */
    private static final class OpenBodies implements Closeable {

        /**
         * The streams opened for the request body: a stream body's own stream, and any pipe a writer writes
         * into.
         */
        private final List<Closeable> opened = new ArrayList<>();

        /**
         * Guarded by this object's monitor, like opened.
         */
        private boolean closed;

        OpenBodies(RequestBody body) {
            // A stream body is registered up front, so it is closed even if the JDK never reads
            // it.
            if (body != null && body.getType() == RequestBody.Type.STREAM) {
                opened.add(body.getStream());
            }
        }

        /**
         * The JDK may call a body supplier after the response has failed or been closed; such a
         * stream is closed at once instead of leaking.
         */
        synchronized <T extends Closeable> T add(T body) {
            if (closed) {
                // Already closed: a body opened now is closed right away.
                closeQuietly(body);
            } else {
                opened.add(body);
            }
            return body;
        }

        @Override
        public synchronized void close() {
            closed = true;
            opened.forEach(OpenBodies::closeQuietly);
            opened.clear();
        }

        /**
         * Only IOException is swallowed; a RuntimeException from close propagates and stops
         * closing the remaining streams.
         */
        private static void closeQuietly(Closeable body) {
            try {
                body.close();
            } catch (IOException ignored) {
                // Ignored.
            }
        }
    }

    /**
     * A {@link CookieHandler} that stores and returns no cookies.
     */
    private static final class NoCookies extends CookieHandler {

        /**
         * Stateless, so one instance serves every client.
         */
        static final NoCookies INSTANCE = new NoCookies();

        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
            return Map.of();
        }

        @Override
        public void put(URI uri, Map<String, List<String>> responseHeaders) {
            // Stores nothing.
        }
    }
}
