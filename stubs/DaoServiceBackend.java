/*
 * Stand-in for the data service backend (the server behind -S), which can't be had here. It
 * serves the model settings of a JSON file over HTTP on 127.0.0.1, in the shape the generators
 * read. Start it with the built jar on the classpath (for Jackson):
 *   java -cp target/dao-service-generator.jar stubs/DaoServiceBackend.java stubs/models.json 8083
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DaoServiceBackend {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String QUERY_MODELS_PATH = "/api/setting/modelInfo/findQueryModelInfos";

    private static final String VIEW_MODELS_PATH = "/api/setting/dsViewModel";

    /**
     * The settings file: {"dataSources": [{"name", "projectKey", "queryModels", "viewModels"}]}
     */
    private final JsonNode dataSources;

    private DaoServiceBackend(JsonNode settings) {
        this.dataSources = settings.path("dataSources");
    }

    public static void main(String[] args) throws IOException {
        DaoServiceBackend backend = new DaoServiceBackend(MAPPER.readTree(new File(args[0])));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8083;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("数据服务后台替身已启动: http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        // Any prefix before /api is accepted, e.g. /dao/api/setting/dsViewModel
        int apiIndex = path.indexOf("/api/");
        String apiPath = apiIndex < 0 ? "" : path.substring(apiIndex);
        String query = exchange.getRequestURI().getRawQuery();
        ArrayNode data;
        if (QUERY_MODELS_PATH.equals(apiPath)) {
            data = collect("queryModels", parameter(query, "dataSourceNames[]"), parameter(query, "projectKeys[]"));
        } else if (VIEW_MODELS_PATH.equals(apiPath)) {
            data = collect("viewModels", parameter(query, "dataSourceNames[]"), new ArrayList<>());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ObjectNode envelope = MAPPER.createObjectNode();
        envelope.set("data", data);
        byte[] body = MAPPER.writeValueAsBytes(envelope);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The models of the data sources named, or belonging to the projects named, in file order.
     */
    private ArrayNode collect(String kind, List<String> dataSourceNames, List<String> projectKeys) {
        ArrayNode models = MAPPER.createArrayNode();
        for (JsonNode dataSource : dataSources) {
            if (dataSourceNames.contains(dataSource.path("name").asText())
                    || projectKeys.contains(dataSource.path("projectKey").asText())) {
                dataSource.path(kind).forEach(models::add);
            }
        }
        return models;
    }

    private static List<String> parameter(String query, String name) {
        List<String> values = new ArrayList<>();
        if (query == null) {
            return values;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (name.equals(key)) {
                values.add(URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
