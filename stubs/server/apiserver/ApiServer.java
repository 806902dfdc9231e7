/*
 * Serves a fixed catalogue from the bundled data.json over HTTP, on loopback only: the constructor
 * loads the data and starts a server whose single handler routes each request by its path. List
 * and filter answers are JSON built from copies of the data entries. Images are drawn fresh on
 * each request. Processed pictures are kept only in memory and are served back by their position
 * in the results list, so they are lost when the server stops. Paths that match no API route,
 * including /api/filter with any other action, fall through to the image lookup and answer 404. A
 * thrown Status becomes its code with a JSON body {"error": message}, and other runtime errors
 * become 500.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's photo-filter API server, which cannot be had here. It answers from its own
 * data (data.json beside it) on this machine's loopback address:
 * - /api/list: type popular (by note count), news (newest first) or favorite (the ids in "items",
 *   in their order), or "search" (names that hold the text), pages of items_per_group by "group";
 * - /api/filter: action=list gives the filters; action=process&filterId=ID takes the picture
 *   posted as the multipart part "image", applies the filter's operation to it and answers the
 *   address of the result;
 * - the images that it names: solid-colour thumbnails, the results, and a frame with its mask.
 * Publication dates are counted back from the moment the server started.
 * On its own: apiserver.ApiServer [port] (8080 by default).
 */
public class ApiServer {

    private final HttpServer server;
    private final JSONObject data;
    private final long startTime = System.currentTimeMillis();
    private final List<byte[]> results = Collections.synchronizedList(new ArrayList<>());

    public ApiServer(int port) throws IOException, JSONException {
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in serving at " + server.base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer other than 200. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/list")) {
                send(exchange, 200, "application/json", list(query).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/filter") && "list".equals(query.get("action"))) {
                JSONArray filters = new JSONArray();
                for (JSONObject filter : objects("filters")) {
                    filters.put(new JSONObject().put("id", filter.getString("id")).put("name", filter.getString("name"))
                            .put("thumbnail", base() + "/thumbs/filter/" + filter.getString("id") + ".png"));
                }
                send(exchange, 200, "application/json", new JSONObject().put("list_filters", filters).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/filter") && "process".equals(query.get("action"))) {
                send(exchange, 200, "application/json", process(exchange, query.get("filterId")).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", image(path));
            }
        } catch (Status status) {
            sendError(exchange, status.code, status.getMessage());
        } catch (JSONException | RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e));
        }
    }

    private JSONObject list(Map<String, String> query) throws JSONException {
        int perPage = data.getInt("items_per_group");
        List<JSONObject> items = objects("items");
        String type = query.get("type");
        String search = query.get("search");
        boolean paged = true;

        if (search != null) {
            items.removeIf(item -> !item.optString("name").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)));
        } else if ("popular".equals(type)) {
            items.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("nb_notes")).reversed());
        } else if ("news".equals(type)) {
            items.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("age_hours")));
        } else if ("favorite".equals(type)) {
            List<JSONObject> asked = new ArrayList<>();
            for (String id : query.getOrDefault("items", "").split(",")) {
                for (JSONObject item : items) {
                    if (item.getString("id").equals(id)) {
                        asked.add(item);
                    }
                }
            }
            items = asked;
            paged = false;
        } else {
            throw new Status(400, "unknown list type: " + type);
        }

        int total = items.size();
        if (paged) {
            int from = (Integer.parseInt(query.getOrDefault("group", "1")) - 1) * perPage;
            items = items.subList(Math.min(Math.max(from, 0), total), Math.min(Math.max(from, 0) + perPage, total));
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        JSONArray listItems = new JSONArray();
        for (JSONObject item : items) {
            JSONObject shown = new JSONObject(item.toString());
            shown.remove("color");
            shown.remove("age_hours");
            shown.put("thumbnail", base() + "/thumbs/item/" + item.getString("id") + ".png");
            shown.put("date_publish", dateFormat.format(new Date(startTime - item.getInt("age_hours") * 3600000L)));
            listItems.put(shown);
        }
        return new JSONObject().put("list_items", listItems).put("total_items", total).put("items_per_group", perPage);
    }

    private JSONObject process(HttpExchange exchange, String filterId) throws IOException, JSONException {
        JSONObject filter = find("filters", filterId);
        if (!exchange.getRequestMethod().equals("POST") || filter == null) {
            throw new Status(404, "no such filter: " + filterId);
        }
        byte[] upload = multipartPart(exchange, "image");
        BufferedImage picture = upload == null ? null : ImageIO.read(new ByteArrayInputStream(upload));
        if (picture == null) {
            throw new Status(400, "no picture in the part \"image\"");
        }

        BufferedImage result = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
        String operation = filter.getString("operation");
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                result.setRGB(x, y, apply(operation, picture.getRGB(x, y)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(result, "jpg", out);
        results.add(out.toByteArray());
        return new JSONObject().put("resultURL", base() + "/results/" + (results.size() - 1) + ".jpg");
    }

    private static int apply(String operation, int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        switch (operation) {
            case "grayscale":
                int gray = Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                return gray << 16 | gray << 8 | gray;
            case "sepia":
                return clamp(0.393f * r + 0.769f * g + 0.189f * b) << 16
                        | clamp(0.349f * r + 0.686f * g + 0.168f * b) << 8
                        | clamp(0.272f * r + 0.534f * g + 0.131f * b);
            case "invert":
                return (255 - r) << 16 | (255 - g) << 8 | (255 - b);
            default:
                throw new Status(500, "unknown operation: " + operation);
        }
    }

    private static int clamp(float value) {
        return Math.min(255, Math.round(value));
    }

    /**
     * /thumbs/item/ID.png, /thumbs/filter/ID.png, /frames/ID.png, /masks/ID.png and /results/N.jpg.
     */
    private byte[] image(String path) throws IOException, JSONException {
        String[] parts = path.substring(1).split("[/.]");
        if (parts.length == 3 && parts[0].equals("results") && parts[1].matches("\\d+") && Integer.parseInt(parts[1]) < results.size()) {
            return results.get(Integer.parseInt(parts[1]));
        }
        JSONObject entry = null;
        if (parts.length == 4 && parts[0].equals("thumbs") && (parts[1].equals("item") || parts[1].equals("filter"))) {
            entry = find(parts[1] + "s", parts[2]);
        } else if (parts.length == 3 && (parts[0].equals("frames") || parts[0].equals("masks"))) {
            entry = find("frames", parts[1]);
        }
        if (entry == null) {
            throw new Status(404, "not found: " + path);
        }

        int width = entry.optInt("width", 96);
        int height = entry.optInt("height", 96);
        int border = parts[0].equals("masks") ? entry.getInt("border") : 0;
        int color = (int) Long.parseLong(entry.getString("color").substring(1), 16) | 0xFF000000;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean hole = border > 0 && x >= border && y >= border && x < width - border && y < height - border;
                image.setRGB(x, y, hole ? 0 : color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private List<JSONObject> objects(String name) throws JSONException {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private JSONObject find(String name, String id) throws JSONException {
        for (JSONObject object : objects(name)) {
            if (object.getString("id").equals(id)) {
                return object;
            }
        }
        return null;
    }

    private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json", ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
