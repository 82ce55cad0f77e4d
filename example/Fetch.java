/*
 * Sends one HTTP request from the command line through the provider named "jdk" and prints the
 * status line, the headers, a blank line and the raw body. The arguments are an optional method, a
 * URL and an optional file whose bytes become the body, and the URL's index decides where the
 * other two sit. The client and the response are closed together once the body has been copied
 * out.
 */
import io.restassured.common.spi.http.ClientSettings;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpClientProvider;
import io.restassured.common.spi.http.HttpHeader;
import io.restassured.common.spi.http.HttpRequest;
import io.restassured.common.spi.http.HttpResponse;
import io.restassured.common.spi.http.HttpVersion;
import io.restassured.common.spi.http.RequestBody;
import io.restassured.common.spi.http.RequestOptions;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Does the host's part: finds the provider named "jdk", sends one request through it and prints the answer.
 */
public class Fetch {

    public static void main(String[] args) throws Exception {
        // The method may be left out; a URL is told from it by its "://".
        int url = args.length > 0 && !args[0].contains("://") ? 1 : 0;
        // With no arguments, or only a method, there is no URL, so only the usage line is printed.
        if (args.length <= url) {
            System.out.println("usage: java -cp target/classes example/Fetch.java [METHOD] URL [FILE]");
            return;
        }
        String method = url == 1 ? args[0] : "GET";
        // With no file argument the body stays null and the request is sent without one.
        RequestBody body = args.length > url + 1
                ? RequestBody.ofBytes(Files.readAllBytes(Path.of(args[url + 1])), "application/octet-stream") : null;
        // If no provider on the class path is named "jdk", orElseThrow fails with
        // NoSuchElementException before any request is built.
        HttpClientProvider provider = ServiceLoader.load(HttpClientProvider.class).stream()
                .map(ServiceLoader.Provider::get).filter(found -> found.name().equals("jdk")).findFirst().orElseThrow();
        ClientSettings settings = new ClientSettings(HttpVersion.HTTP_1_1, null, null, null, null, List.of());
        HttpRequest request = new HttpRequest(method, URI.create(args[url]), List.of(), body,
                new RequestOptions(false, null, null));
        try (HttpClientInstance client = provider.newClient(settings);
             HttpResponse response = client.send(request)) {
            System.out.println(response.protocolVersion() + " " + response.statusCode());
            for (HttpHeader header : response.headers()) {
                System.out.println(header.name() + ": " + header.value());
            }
            System.out.println();
            // A bodiless answer, such as one to HEAD or a 204, has a null body, so it is skipped.
            if (response.body() != null) {
                response.body().transferTo(System.out);
            }
            System.out.flush();
        }
    }
}
