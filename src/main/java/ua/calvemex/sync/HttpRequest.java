/*
 * Wraps OkHttp for the app's blocking HTTP calls. Callers fill a RequestOptions; buildRequest
 * turns it into an OkHttp Request through the fluent builder (get or post, then headers, query or
 * body, then build), and downloadTo, executeBytes or executeJson run it on one shared client and
 * report through an HttpResult instead of throwing. GET options send their query map as URL
 * parameters, any other method sends bodyBytes as a POST body. ping makes a bare HEAD check. Every
 * call blocks the current thread until a response or a timeout.
 */
package ua.calvemex.sync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import com.google.gson.Gson;

public class HttpRequest {

    private static final Gson lock = new Gson();

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * One client for every call, so connections are pooled between requests; a connect waits at
     * most 10 s and each read at most 30 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .retryOnConnectionFailure(true)
            .build();


    private final HttpUrl.Builder url;
    private final Request.Builder requestBuilder;
    /**
     * Entries here are sent by build as URL query parameters, not as HTTP headers, in insertion
     * order.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private RequestBody body = null;
    /**
     * Only POST changes what build does; any other value produces a GET.
     */
    private String method = "GET";

    private HttpRequest(String baseUrl) {
        baseUrl = baseUrl.toLowerCase().startsWith("http") ? baseUrl : "https://" + baseUrl;
        HttpUrl parsedUrl = HttpUrl.parse(baseUrl);
        if (parsedUrl == null) {
            // buildRequest catches this and returns null.
            throw new IllegalArgumentException("Invalid base URL: " + baseUrl);
        }

        this.url = parsedUrl.newBuilder();
        this.requestBuilder = new Request.Builder();
    }

    public static HttpResult downloadTo(RequestOptions options, File destinationFile) {
        // Starts unsuccessful so every early return reports failure.
        final HttpResult result = new HttpResult(false);
        Request request = buildRequest(options);

        if (request == null) {
            result.error = "Incorrect request";
            return result;
        }

        long timeS = System.nanoTime();
        try (Response response = CLIENT.newCall(request).execute()) {
            result.statusCode = response.code();
            result.success = response.isSuccessful();
            ResponseBody responseBody = response.body();

            // Non-2xx responses return before the file is opened, so the destination is left
            // untouched.
            if (!response.isSuccessful()) {
                result.error = "HTTP error: " + response.code();
                return result;
            }

            if (responseBody == null) {
                result.error = "Response body is null";
                result.success = false;
                return result;
            }
            int totalBytesWritten = 0;
            try (InputStream inputStream = responseBody.byteStream();
                 FileOutputStream outputStream = new FileOutputStream(destinationFile)) {

                byte[] buffer = new byte[64 * 1024]; // 64KB buffer
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesWritten += bytesRead;
                }
            }

            // Duration and size are set only after the whole body has been written.
            result.durationMs = (System.nanoTime() - timeS) / 1_000_000;
            // body carries the byte count as decimal text, not the file content.
            result.body = String.valueOf(totalBytesWritten);

        } catch (Exception e) {
            // Network errors, timeouts and file errors all end here as a failure holding the
            // exception text.
            result.success = false;
            result.error = e.toString();
        }

        return result;
    }

    // возвращает HttpResult с результатом
    public static HttpResult executeBytes(RequestOptions options) {
        // Reads the whole body into memory whatever the status, so an error response also fills
        // bytes; success alone tells them apart.
        final HttpResult result = new HttpResult(false);
        Request request = buildRequest(options);

        if (request == null) {
            result.error = "Incorrect request";
            return result;
        }

        long timeS = System.nanoTime();
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            result.statusCode = response.code();
            result.success = response.isSuccessful();

            if (responseBody != null) {
                try (InputStream stream = responseBody.byteStream();
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

                    byte[] data = new byte[4096];
                    int n;

                    while ((n = stream.read(data)) != -1)
                        buffer.write(data, 0, n);

                    result.bytes = buffer.toByteArray();
                }
            } else {
                // A missing body leaves bytes empty and success as the status set it.
                result.error = "Response body is null";
            }

            result.durationMs = (System.nanoTime() - timeS) / 1_000_000;

        } catch (Exception e) {
            result.success = false;
            result.error = e.toString();
        }
        return result;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean ping(String url) {
        String httpUrl = (url.toUpperCase(Locale.ROOT).startsWith("HTTP")) ? url : "http://" + url;
        HttpUrl parsedUrl = HttpUrl.parse(httpUrl);
        if (parsedUrl == null) {
            return false;
        }
        // HEAD asks for headers only, so no body is downloaded.
        Request request = new Request.Builder().url(parsedUrl).head().build();

        try (Response response = CLIENT.newCall(request).execute()) {
            // Redirects are followed, so this is the status of the final response; only 2xx counts
            // as reachable.
            return response.isSuccessful();
        } catch (IOException e) {
            // Only IOException becomes false; runtime exceptions reach the caller.
            return false;
        }
    }

    // возвращает HttpResult с результатом
    public static HttpResult executeJson(RequestOptions options) {
        final HttpResult result = new HttpResult(false);
        Request request = buildRequest(options);

        if (request == null) {
            result.error = "Incorrect request";
            return result;
        }

        long timeS = System.nanoTime();
        try (Response response = CLIENT.newCall(request).execute()) {
            result.statusCode = response.code();
            result.success = response.isSuccessful();
            ResponseBody responseBody = response.body();

            if (responseBody != null) {
                // string() reads the whole body as text for any status, so an error response's
                // text is still available in body.
                result.body = responseBody.string();
                if (response.isSuccessful())
                    try {
                        // JSON is parsed only for 2xx; text that is not a JSON object leaves json
                        // as the empty object it started as.
                        result.json = new JSONObject(result.body);
                    } catch (Exception ignored) {
                    }
            } else {
                result.error = "Response body is null";
            }
            result.durationMs = (System.nanoTime() - timeS) / 1_000_000;

        } catch (Exception e) {
            result.success = false;
            result.error = e.toString();
        }
        return result;
    }

    public static HttpRequest get(String baseUrl) {
        HttpRequest request = new HttpRequest(baseUrl);
        request.method = "GET";
        return request;
    }

    public static HttpRequest post(String baseUrl) {
        HttpRequest request = new HttpRequest(baseUrl);
        request.method = "POST";
        return request;
    }

    /**
     * Unlike header, these become real HTTP headers; addHeader keeps a repeated name as a second
     * header instead of replacing it.
     */
    public HttpRequest setRequestHeaders(Map<String, String> requestHeaders) {
        if (requestHeaders != null) {
            for (Map.Entry<String, String> e : requestHeaders.entrySet())
                requestBuilder.addHeader(e.getKey(), e.getValue());
        }
        return this;
    }

    public HttpRequest header(String key, String value) {
        // Null keys or values are skipped; a repeated key replaces the earlier value.
        if (key != null && value != null)
            headers.put(key, value);
        return this;
    }

    public HttpRequest putHeaders(Map<String, String> requestHeaders) {
        if (requestHeaders != null) {
            for (Map.Entry<String, String> e : requestHeaders.entrySet())
                header(e.getKey(), e.getValue());
        }
        return this;
    }

    private static Request buildRequest(RequestOptions options) {
        // A null media type sends the body as octet-stream.
        MediaType mediaType = (options.mediaType == null) ? MediaType.get("application/octet-stream") : options.mediaType;

        try {
            // Only the exact string GET takes the GET branch; null, lowercase get or PUT all
            // become POST. The GET branch ignores bodyBytes and the POST branch ignores the query
            // map.
            return ("GET".equals(options.method)) ?
                    HttpRequest.get(options.url)
                            .setRequestHeaders(options.headers)
                            .putHeaders(options.query)
                            .build() :
                    HttpRequest.post(options.url)
                            .setRequestHeaders(options.headers)
                            .setBody(options.bodyBytes, mediaType)
                            .build();
        } catch (IllegalArgumentException e) {
            // Raised by a bad base URL or by OkHttp for a header name or value it rejects; callers
            // report the null as Incorrect request.
            return null;
        }

    }

    /**
     * Reads the header map and body as they are at this moment, so every header, putHeaders and
     * setBody call must come before it.
     */
    public Request build() {
        for (Map.Entry<String, String> e : headers.entrySet())
            url.addQueryParameter(e.getKey(), e.getValue());

        HttpUrl httpUrl = url.build();

        requestBuilder.url(httpUrl);

        if ("POST".equalsIgnoreCase(method)) {
            // OkHttp requires a body for POST, so an empty one is supplied when setBody never set
            // one.
            if (body == null)
                body = RequestBody.create(new byte[0], null);
            requestBuilder.post(body);
        } else {
            requestBuilder.get();
        }

        return requestBuilder.build();
    }

    public HttpRequest setBody(byte[] bytes, MediaType mediaType) {
        // Null bytes or a null media type leave the earlier body, or none, in place.
        if (bytes != null && mediaType != null) {
            body = RequestBody.create(bytes, mediaType);
        }
        return this;
    }

    // Result of request

    static public class HttpResult {
        /**
         * Set only after a response was fully read; stays 0 on errors and early returns.
         */
        long durationMs;

        public int statusCode;
        public boolean success;
        /**
         * Text fields start empty rather than null.
         */
        public String body = "";
        public String error = "";
        public String errorDetail = "";
        public JSONObject json = new JSONObject();
        byte[] bytes = new byte[0];

        public HttpResult(boolean success) {
            this.success = success;
        }

        public String getMessage() {
            // errorDetail, when not empty, takes precedence over error.
            return (!errorDetail.isEmpty()) ? errorDetail : error;
        }


        /**
         * success stays false with this constructor.
         */
        public HttpResult(String body) {
            this.body = body;
        }
    }

    static public class RequestOptions {
        public String url;
        public MediaType mediaType;
        public String tag;
        public HashMap<String, String> headers;
        public HashMap<String, String> query;
        public byte[] bodyBytes;
        public String method;

        public RequestOptions(String url, String method) {
            // Trimmed so stray whitespace around a configured URL does not break parsing; a null
            // url throws NullPointerException here.
            this.url = url.trim();
            // Defaults suit a JSON call: JSON media type, empty header and query maps and an empty
            // body, so buildRequest meets no null maps unless a caller replaces them.
            this.mediaType = MediaType.get("application/json");
            this.tag = "";
            this.method = method;
            this.headers = new HashMap<>();
            this.query = new HashMap<>();
            this.bodyBytes = new byte[0];
        }
    }

}
