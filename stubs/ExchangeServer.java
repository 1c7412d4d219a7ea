/*
 * Stand-in for the company's exchange server, the `exchange.php` script that the app's settings
 * (ServerNameHTTP) point at. It works from its folder: HEAD answers 200; operation=getfilename names the newest
 * `<id>_in_*.zip` there (names carry the export time, so each new export has a new name) with its size;
 * operation=download sends that file; operation=checkconnect answers `status` and `api_version` 1; the multipart
 * POST with operation=upload stores the `datafile` part under its own name and answers `success`. Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExchangeServer extends StubServer {
    public ExchangeServer(File folder) throws IOException {
        super(folder);
        server.createContext("/", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        if ("HEAD".equals(ex.getRequestMethod())) {
            reply(ex, 200, "text/plain", new byte[0]);
            return;
        }
        byte[] body = readBody(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        Map<String, byte[]> parts = type != null && type.startsWith("multipart/form-data")
                ? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> part : parts.entrySet())
            if (!part.getKey().equals("datafile")) query.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
        String operation = query.getOrDefault("operation", "");
        String id = query.getOrDefault("id", "");
        switch (operation) {
            case "checkconnect":
                replyJson(ex, 200, "{\"status\":true,\"api_version\":1}");
                break;
            case "getfilename": {
                String prefix = id + "_" + query.getOrDefault("direction", "in") + "_";
                String[] names = folder.list((d, n) -> !id.isEmpty() && n.startsWith(prefix) && n.endsWith(".zip"));
                if (names == null || names.length == 0) {
                    replyJson(ex, 200, "{\"result\":false}");
                    break;
                }
                Arrays.sort(names);
                String name = names[names.length - 1];
                replyJson(ex, 200, "{\"result\":true,\"filename\":\"" + name + "\",\"size\":" + new File(folder, name).length() + "}");
                break;
            }
            case "download": {
                File file = new File(folder, new File(query.getOrDefault("file", "")).getName());
                if (id.isEmpty() || !file.getName().startsWith(id + "_") || !file.isFile())
                    reply(ex, 404, "text/plain", "File not found".getBytes(StandardCharsets.UTF_8));
                else
                    reply(ex, 200, "application/zip", Files.readAllBytes(file.toPath()));
                break;
            }
            case "upload": {
                byte[] data = parts.get("datafile");
                String name = new File(nameOf(body, "datafile")).getName();
                String result;
                if (data == null || id.isEmpty() || !name.startsWith(id + "_"))
                    result = "No file";
                else if (!String.valueOf(data.length).equals(query.get("filesize")))
                    result = "Incorrect file size";
                else {
                    Files.write(new File(folder, name).toPath(), data);
                    result = "success";
                }
                reply(ex, 200, "text/plain", result.getBytes(StandardCharsets.UTF_8));
                break;
            }
            default:
                replyJson(ex, 200, "{\"status\":false,\"message\":\"Unknown operation\"}");
        }
    }

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (headEnd < 0 || next < 0) break;
            String head = text.substring(start, headEnd);
            int nameAt = head.indexOf("name=\"");
            if (nameAt >= 0)
                parts.put(head.substring(nameAt + 6, head.indexOf('"', nameAt + 6)), Arrays.copyOfRange(body, headEnd + 4, next));
            start = next + 2;
        }
        return parts;
    }

    /** The file name given with a multipart field. */
    private static String nameOf(byte[] body, String field) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("name=\"" + field + "\"; filename=\"");
        if (at < 0) return "";
        at += field.length() + 19;
        return new String(text.substring(at, text.indexOf('"', at)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
