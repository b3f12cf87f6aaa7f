/*
 * Writes the front-end model graph files ModelGraph.js and ModelGraph.d.ts into every output
 * directory. run fetches query models for the given project keys from the data-service backend and
 * keeps one model per model name. It puts that list into a single Velocity context, with which
 * both classpath templates are merged. Each output path gets the same two files, replaced on every
 * run unless loading returned null.
 */
package com.lanverix.ds.generator;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.lanverix.ds.generator.model.QueryModelInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import picocli.CommandLine;

public class FrontGenerator implements Runnable {
    /**
     * Each key becomes one projectKeys%5B%5D query parameter in buildLoadQueryModelInfosUrl.
     */
    @CommandLine.Option(names = {
        "-p", "-projectKey" }, description = "工程唯一键: projectKey, 对应 project_config 表的 project_key 字段")
    private List<String> projectKeys;

    @CommandLine.Option(names = {
        "-S", "-backendServer" }, description = "数据服务后台地址, 例如: http://172.16.0.1:8083/dao")
    private String daoServiceBackendUrl;

    /**
     * Every path listed gets its own copy of both files; with none given, run still loads the
     * models but writes nothing.
     */
    @CommandLine.Option(names = {
        "-o", "-output" })
    private final Set<String> outputPaths = Sets.newHashSet();

    /**
     * Creates the output path itself, with no entity subfolder; a blank path is ignored and a
     * failed mkdirs only prints a message.
     */
    private static void createDirectory(String outputPath) {
        if (StringUtils.isBlank(outputPath)) {
            return;
        }
        String path = Paths.get(outputPath).toString();
        File file = new File(path);
        if (!file.exists()) {
            boolean mkdir = file.mkdirs();
            if (!mkdir) {
                System.out.println("创建实体类文件夹失败");
            }
        }
    }

    @Override
    public void run() {
        List<QueryModelInfo> queryModelInfos = loadQueryModelInfos();
        // Nothing could be loaded: the files already written stay as they are
        if (queryModelInfos == null) {
            return;
        }
        VelocityEngine ve = buildEngine();

        // Models sharing a name, for example one returned for each of two project keys, collapse
        // to the first one in their group.
        Map<String, List<QueryModelInfo>> groupedByModelName =
            queryModelInfos.stream().collect(Collectors.groupingBy(QueryModelInfo::getModelName));
        // The resulting list follows the map's key order, not the order of the reply.
        List<QueryModelInfo> distinctModelInfos =
            groupedByModelName.keySet().stream().map(x -> groupedByModelName.get(x).get(0)).collect(Collectors.toList());

        VelocityContext ctx = new VelocityContext();
        // One context serves every output path and both templates, so all copies have the same
        // content.
        ctx.put("queryModels", distinctModelInfos);

        for (String outputPath : outputPaths) {
            //创建目录
            createDirectory(outputPath);
            Path modelGraphJsPath = Paths.get(outputPath, "ModelGraph.js");
            Template queryModelJsTemplate = ve.getTemplate("ModelGraph.js.vm");
            // newBufferedWriter with default options creates or truncates the file, so earlier
            // output is replaced; an IOException is printed and the next file is still attempted.
            try (Writer writer = Files.newBufferedWriter(modelGraphJsPath, StandardCharsets.UTF_8)) {
                queryModelJsTemplate.merge(ctx, writer);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Path modelGraphTypescriptDescriberPath = Paths.get(outputPath, "ModelGraph.d.ts");
            Template queryModelTypescriptDescriberTemplate = ve.getTemplate("ModelGraph.d.ts.vm");
            try (Writer writer =
                     Files.newBufferedWriter(modelGraphTypescriptDescriberPath, StandardCharsets.UTF_8)) {
                queryModelTypescriptDescriberTemplate.merge(ctx, writer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private VelocityEngine buildEngine() {
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();
        return ve;
    }

    private List<Template> buildModelGraphJsTemplate(VelocityEngine ve) {
        Template modelGraphTemplate = ve.getTemplate("ModelGraph.js.vm");
        Template modelGraphDescriberTemplate = ve.getTemplate("ModelGraph.d.ts.vm");

        return ImmutableList.of(modelGraphTemplate, modelGraphDescriberTemplate);
    }

    private String buildLoadQueryModelInfosUrl() {
        String loadQueryModelInfosUrl =
            this.daoServiceBackendUrl + "/api/setting/modelInfo/findQueryModelInfos?projectKeys%5B%5D=";
        // For keys p1 and p2 the URL ends with ?projectKeys%5B%5D=p1&projectKeys%5B%5D=p2; the
        // prefix carries the first parameter name, and join inserts it before each further key.
        final String  suffix = StringUtils.join(projectKeys,"&projectKeys%5B%5D=");
        return loadQueryModelInfosUrl + suffix;
    }

    private List<QueryModelInfo> loadQueryModelInfos() {
        String loadQueryModelInfosUrl = buildLoadQueryModelInfosUrl();
        OkHttpClient okHttpClient = new OkHttpClient.Builder().readTimeout(200, TimeUnit.SECONDS).build();
        // Asks for JSON explicitly.
        Request request = new Request.Builder().url(loadQueryModelInfosUrl).addHeader("accept", "application/json")
            .build();
        Call call = okHttpClient.newCall(request);
        try (Response response = call.execute()) {
            // A non-2xx reply is printed and leads to the null returned below.
            if (!response.isSuccessful()) {
                System.out.println(response);
            } else {
                ResponseBody body = response.body();
                if (body != null) {
                    // The body is read once as text, so the same string is both parsed and echoed
                    // if parsing fails.
                    String responseString = body.string();
                    try {
                        // Uses the mapper shared from QueryModelGenerator and maps the data node
                        // to ArrayList<QueryModelInfo>.
                        ObjectNode responseNode = QueryModelGenerator.MAPPER.readValue(responseString, ObjectNode.class);
                        CollectionType queryModelInfoListType = QueryModelGenerator.MAPPER.getTypeFactory()
                            .constructCollectionType(ArrayList.class, QueryModelInfo.class);
                        return QueryModelGenerator.MAPPER.readerFor(queryModelInfoListType).readValue(responseNode.get("data"));
                    } catch (Exception e) {
                        // Any parse error, including a missing "data" property, is logged with the
                        // raw response and falls through to null.
                        System.err.println(e.getMessage() + "\n response:" + responseString);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null on any failure, so that run overwrites no file
        return null;
    }
}
