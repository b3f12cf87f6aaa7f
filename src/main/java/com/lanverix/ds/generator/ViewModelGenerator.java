/*
 * A command-line tool that fetches view model descriptions as JSON from a data service backend and
 * renders one Java source file per model from the View.java.vm Velocity template. run drives the
 * flow: it creates an entity folder under the output path, builds the request URL, loads the
 * models over HTTP, and skips any model not named by -m. For each remaining model it fills a
 * Velocity context and writes the result to <name>View.java. Every step reads the option fields,
 * which are filled from the command line. A failure for one model is printed and the loop moves on
 * to the next.
 */
package com.lanverix.ds.generator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.lanverix.ds.generator.model.QueryModelField;
import com.lanverix.ds.generator.model.QueryModelInfo;
import com.lanverix.ds.generator.model.ViewModelField;
import com.lanverix.ds.generator.model.ViewModelInfo;
import com.google.common.collect.Lists;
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
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import picocli.CommandLine;

@CommandLine.Command(description = "生成 ViewModel java 文件")
public class ViewModelGenerator implements Runnable {

    /**
     * Shared static Jackson mapper. The static block below makes it ignore JSON properties that
     * have no matching setter, so extra fields in the backend response do not fail parsing.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * buildLoadViewModelInfosUrl appends the API path directly to this value, so a trailing slash
     * here produces a double slash in the URL.
     */
    @CommandLine.Option(names = {"-S", "-backendServer"}, description = "数据服务后台地址, 例如: http://172.16.0.1:8083/dao")
    private String daoServiceBackendUrl;
    /**
     * At least one name is required; buildLoadViewModelInfosUrl throws before any request is sent
     * if none is given.
     */
    @CommandLine.Option(names = {"-N", "-dataSourceNames"}, description = "数据源名称")
    private List<String> dataSourceNames;

    @CommandLine.Option(names = {"-o", "-outputPath"}, description = "生成文件的输出路径")
    private String outputPath;

    @CommandLine.Option(names = {"-e", "-entityPackage"}, description = "实体所在包名")
    private String entityPackage;
    /**
     * Kept as a string and handed to the template unchanged as enableLombok.
     */
    @CommandLine.Option(names = {"-L", "-enableLombok"}, description = "生成实体使用lombok注解")
    private String enableLombok = "false";

    /**
     * When this is empty, every loaded model is generated; otherwise only models whose
     * viewModelName is in the set, matched exactly.
     */
    @CommandLine.Option(names = {"-m", "-determineModels"}, description = "限定生成的模型")
    private Set<String> determineModels = Sets.newHashSet();

    /**
     * 获取模型成员变量中需要导入的类型列表
     *
     * @param viewModelInfo 模型信息
     * @return 需要导入的类型列表
     */
    private static Set<String> getFieldImports(ViewModelInfo viewModelInfo) {
        // Keeps the full type names that QueryModelGenerator.NOT_PRIMITIVE_TYPE accepts. The
        // TreeSet merges duplicates and sorts the imports. A null member list throws
        // NullPointerException here, which run catches for that model.
        return viewModelInfo.getMembers()
                .stream()
                .map(ViewModelField::getJavaType)
                .filter(QueryModelGenerator.NOT_PRIMITIVE_TYPE)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Returns the first member flagged as primary key and ignores any later ones; with none it
     * throws a RuntimeException that names the model.
     */
    private static QueryModelField findPrimaryKey(QueryModelInfo queryModelInfo) {
        return queryModelInfo.getMembers()
                .stream()
                .filter(QueryModelField::isPrimaryKey)
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("模型 %s 没有主键信息， 无法生成",
                        queryModelInfo.getModelName())));
    }

    /**
     * Does nothing for a blank path. Note the folder created is outputPath plus "entity", while
     * buildViewOutputPath writes files directly into outputPath.
     */
    private static void createDirectory(String outputPath) {
        if (StringUtils.isBlank(outputPath)) {
            return;
        }

        String path = Paths.get(outputPath).toString();
        // Joined with the platform's separator; mkdirs also creates the output folder itself.
        if (path.endsWith(File.separator)) {
            path = path + "entity";
        } else {
            path = path + File.separator + "entity";
        }

        File file = new File(path);
        if (!file.exists()) {
            boolean mkdir = file.mkdirs();
            // A failed mkdirs is only printed; generation still goes on.
            if (!mkdir) {
                System.out.println("创建实体类文件夹失败");
            }
        }
    }

    @Override
    public void run() {
        // Creating outputPath/entity also creates outputPath, and the createFile calls below need
        // that folder to exist.
        createDirectory(outputPath);

        // An HTTP or IO failure yields an empty list, so the loop does nothing; missing data
        // source names throw here and end run.
        List<ViewModelInfo> viewModelInfos = loadViewModelInfos();

        boolean isDetermineModels = determineModels != null && !determineModels.isEmpty();

        for (ViewModelInfo viewModelInfo : viewModelInfos) {
            try {
                if (isDetermineModels && !determineModels.contains(viewModelInfo.getViewModelName())) {
                    continue;
                }

                // A new engine is built and initialized for each model, and the template is looked
                // up on the classpath by this name.
                Template viewTemplate = getVelocityEngine().getTemplate("View.java.vm");

                VelocityContext viewCtx = buildViewVelocityContext(viewModelInfo);

                Path viewPath = buildViewOutputPath(viewModelInfo.getViewModelName());

                try {
                    // If the file already exists, createFile throws FileAlreadyExistsException,
                    // which is an IOException. The existing file is left as it is and only a stack
                    // trace is printed.
                    Files.createFile(viewPath);
                    try (Writer writer = Files.newBufferedWriter(viewPath, StandardCharsets.UTF_8)) {
                        viewTemplate.merge(viewCtx, writer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private VelocityEngine getVelocityEngine() {
        VelocityEngine ve = new VelocityEngine();
        // Registers the ClasspathResourceLoader under the loader name classpath, so templates are
        // read from the classpath.
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();
        return ve;
    }

    private boolean hasLongField(List<ViewModelField> members) {
        if (CollectionUtils.isEmpty(members)) {
            return false;
        }

        // Compares ignoring case, so both the primitive long and java.lang.Long (short name Long)
        // match; a null short name is skipped.
        ViewModelField viewModelField = members.stream()
                .filter(v -> null != v.getShortJavaTypeName()
                        && "long".equalsIgnoreCase(v.getShortJavaTypeName()))
                .findFirst()
                .orElse(null);
        return null != viewModelField;
    }


    private VelocityContext buildViewVelocityContext(ViewModelInfo viewModelInfo) {
        VelocityContext viewCtx = new VelocityContext();
        viewCtx.put("entityPackage", entityPackage);
        viewCtx.put("viewModelName", viewModelInfo.getViewModelName());

        viewCtx.put("enableLombok", enableLombok);

        // The key is set only when true; for other models it is absent rather than "false".
        if (hasLongField(viewModelInfo.getMembers())) {
            viewCtx.put("hasLongField", "true");
        }

        // The template gets the ViewModelField objects themselves, so it can use their derived
        // getters.
        viewCtx.put("fields", viewModelInfo.getMembers());

        viewCtx.put("fieldImportJavaTypes", getFieldImports(viewModelInfo));
        return viewCtx;
    }

    private Path buildViewOutputPath(String viewModelName) {
        // Example: outputPath gen and model Order give gen/OrderView.java.
        return Paths.get(outputPath, viewModelName + "View.java");
    }

    /**
     * 加载模型信息
     *
     * @return 模型信息列表
     */
    private List<ViewModelInfo> loadViewModelInfos() {
        String loadViewModelInfosUrl = buildLoadViewModelInfosUrl();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(200, TimeUnit.SECONDS)
                .build();

        // 创建请求
        Request request = new Request.Builder().url(loadViewModelInfosUrl).build();

        // 创建call对象
        Call call = okHttpClient.newCall(request);
        // try-with-resources closes the response and its body on every path.
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                System.out.println(response);
            } else {
                ResponseBody body = response.body();
                if (body != null) {
                    // Expects a JSON object whose data property holds the array of view models;
                    // the rest of the envelope is ignored.
                    ObjectNode responseNode = MAPPER.readValue(body.bytes(), ObjectNode.class);
                    // A generic List<ViewModelInfo> cannot be written as a class literal, so a
                    // collection type is built; the result is an ArrayList.
                    CollectionType viewModelInfoListType = MAPPER.getTypeFactory().constructCollectionType(ArrayList.class,
                            ViewModelInfo.class);
                    return MAPPER.readerFor(viewModelInfoListType).readValue(responseNode.get("data"));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after a failed status, a null body or an IOException, so the caller never
        // receives null.
        return Lists.newArrayList();
    }

    /**
     * Percent-encoded query key dataSourceNames[], repeated once for each name so that the backend
     * receives an array.
     */
    private static final String DATA_SOURCE_NAMES_URL_TOKEN = "dataSourceNames%5B%5D=";

    private String buildLoadViewModelInfosUrl() {
        // Throws NullPointerException when the list is null and IllegalArgumentException when it
        // is empty.
        Validate.notEmpty(dataSourceNames, "必须至少配置一个数据源");

        String loadViewModelInfosUrl = daoServiceBackendUrl + "/api/setting/dsViewModel?";
        String params = dataSourceNames.stream()
                .map(x -> DATA_SOURCE_NAMES_URL_TOKEN + x)
                .collect(Collectors.joining("&"));
        return loadViewModelInfosUrl + params;
    }

}
