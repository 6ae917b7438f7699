package com.renritor.model.license.validate;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Properties;

/**
 * The licence server client. Each call is an HTTP POST of a Properties text to the base URL (the
 * setting lm.server.url) plus the action; HTTP 200 answers a Properties text, anything else is a
 * refusal whose body is the error message.
 */
public class LMPublicAPI {

    private static final String DEFAULT_SERVER_URL = "https://lm.renritor.com/api/";

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private LMPublicAPI() {}

    public static String getServerURL() {
        return System.getProperty("lm.server.url", DEFAULT_SERVER_URL);
    }

    /**
     * The licence server's time, or null on any failure.
     */
    public static ZonedDateTime getServerTime() {
        try {
            return ZonedDateTime.parse(call("time", new Properties()).getProperty("time"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Has the server decode and check the license bytes; the answer holds its fields and status.
     */
    public static LMLicense decodeLicense(byte[] encoded) throws LMException {
        return new LMLicense(call("license", licenseRequest(encoded)), encoded);
    }

    /**
     * Asks for a trial license for the product and client; returns the license text.
     */
    public static String requestTrialLicense(LicenseRequest request, String productId, String productVersion, String clientId) throws LMException {
        Properties properties = request.toProperties();
        properties.setProperty("product", productId);
        properties.setProperty("productVersion", productVersion);
        properties.setProperty("clientId", clientId);
        return licenseText(call("trial", properties));
    }

    /**
     * Exchanges a license for an early access license; returns the new license text.
     */
    public static String joinEarlyAccessProgram(LMLicense license) throws LMException {
        return licenseText(call("eap", licenseRequest(license.getEncoded())));
    }

    private static Properties licenseRequest(byte[] encoded) {
        Properties properties = new Properties();
        properties.setProperty("license", Base64.getEncoder().encodeToString(encoded));
        return properties;
    }

    private static String licenseText(Properties answer) throws LMException {
        String text = answer.getProperty("license");
        if (text == null || text.isEmpty()) {
            throw new LMException("The licence server sent no license");
        }
        return text;
    }

    private static Properties call(String action, Properties request) throws LMException {
        try {
            StringWriter body = new StringWriter();
            request.store(body, null);
            HttpResponse<String> response = CLIENT.send(
                HttpRequest.newBuilder(URI.create(getServerURL() + action))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "text/plain; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new LMException(response.body().isBlank() ?
                    "The licence server refused '" + action + "' (HTTP " + response.statusCode() + ")" : response.body().trim());
            }
            Properties answer = new Properties();
            answer.load(new StringReader(response.body()));
            return answer;
        } catch (IOException | IllegalArgumentException e) {
            throw new LMException("Can't reach the licence server: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LMException("Licence server call interrupted", e);
        }
    }
}
