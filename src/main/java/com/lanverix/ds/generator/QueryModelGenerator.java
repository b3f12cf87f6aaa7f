/*
 * Generates Java query-model source files from model metadata served by a backend over HTTP. main
 * registers this command and four subcommands with picocli and executes the one the arguments
 * select. run fetches the model list, parses it with the lenient shared MAPPER and optionally
 * keeps only models named in determineModels. For each remaining model it computes the primary key
 * and sorted import lists, then merges them into the Velocity template QModel.java.vm, writing one
 * file per model under outputPath. A failure for one model is printed and skipped.
 */
package com.lanverix.ds.generator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.lanverix.ds.generator.model.QueryModelField;
import com.lanverix.ds.generator.model.QueryModelInfo;
import com.lanverix.ds.generator.model.QueryModelRelationToField;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;

@Command(description = "生成 QueryModel java 文件")
public class QueryModelGenerator implements Runnable {

    /**
     * Configured once in the static block to ignore JSON properties that the target classes do not
     * declare.
     */
    public static final ObjectMapper MAPPER;

    @Option(names = {"-S", "-backendServer"},
            description = "数据服务后台地址, 例如: http://172.16.0.1:8083/dao")
    private String daoServiceBackendUrl;

    @Option(names = {"-N", "-dataSourceNames"},
            description = "数据源名称")
    private List<String> dataSourceNames;

    @Option(names = {"-o", "-outputPath"},
            description = "生成文件的输出路径")
    private String outputPath;

    @Option(names = {"-p", "-queryModelPackage"},
            description = "QueryModel 包名")
    private String queryModelPackageName;

    @Option(names = {"-e", "-entityPackage"},
            description = "实体所在包名")
    private String entityPackage;

    /**
     * 默认配置文件名
     */
    private static final String DEFAULT_SETTING_FILE_NAME = "dao-service-generator.yaml";

    /**
     * Query-string prefix, already percent-encoded, repeated once per data source name; the names
     * themselves are appended as given.
     */
    private static final String DATA_SOURCE_NAMES_URL_TOKEN = "dataSourceNames%5B%5D=";

    @Option(names = {"-m", "-determineModels"},
            description = "限定生成的模型")
    private final Set<String> determineModels = Sets.newHashSet();

    /**
     * A type needs an import when its name contains a dot, so java.util.Date passes and int is
     * filtered out.
     */
    public static final Predicate<String> NOT_PRIMITIVE_TYPE;

    /**
     * Decoded file-system path of the jar or class directory this class was loaded from, or an
     * empty string if UTF-8 decoding is unsupported.
     */
    private static String LOCATION;

    static {
        MAPPER = new ObjectMapper();
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        NOT_PRIMITIVE_TYPE = x -> StringUtils.contains(x, '.');
        try {
            LOCATION = URLDecoder.decode(QueryModelGenerator.class.getProtectionDomain().getCodeSource()
                    .getLocation().getFile(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOCATION = "";
        }
    }

    public static void main(String[] args) {
        CommandLine.ParseResult result;
        try {
            CommandLine commandLine = new CommandLine(new QueryModelGenerator());
            commandLine.addSubcommand("generateFront", new FrontGenerator());
            commandLine.addSubcommand("generateEntity", new EntityGenerator());
            commandLine.addSubcommand("generateView", new ViewModelGenerator());
            commandLine.addSubcommand("pwdEncrypt", new PasswordEncrypt());
            // parseArgs yields the parse result for the help checks below; execute parses the same
            // arguments again, runs the selected command and returns the exit code that is
            // printed.
            result = commandLine.parseArgs(args);
            System.out.println(commandLine.execute(args));

        } catch (ParameterException ex) { // command line arguments could not be parsed
            System.err.println(ex.getMessage());
            ex.getCommandLine().usage(System.err);
            return;
        }
        // Help and version requests are checked on each command line in the parse result, and only
        // the first match is printed.
        for (CommandLine parsed : result.asCommandLineList()) {
            if (parsed.isUsageHelpRequested()) {
                parsed.usage(System.err);
                return;
            }
            if (parsed.isVersionHelpRequested()) {
                parsed.printVersionHelp(System.err);
                return;
            }
        }
    }

    private Path buildOutputPath(String queryModelName) {
        return Paths.get(outputPath, queryModelName + ".java");
    }

    /**
     * Each key set here is a variable the QModel.java.vm template reads; findPrimaryKey may throw,
     * which run catches per model.
     */
    private VelocityContext buildVelocityContext(QueryModelInfo queryModelInfo) {
        VelocityContext ctx = new VelocityContext();
        ctx.put("queryModelPackage", queryModelPackageName);
        ctx.put("entityPackage", entityPackage);
        ctx.put("modelName", queryModelInfo.getModelName());
        ctx.put("lowerCamelModelName", queryModelInfo.getLowerCamelModelName());
        ctx.put("fields", queryModelInfo.getMembers());
        ctx.put("primaryKey", findPrimaryKey(queryModelInfo));
        ctx.put("relationToMembers", queryModelInfo.getRelationToMembers());
        ctx.put("fieldImportJavaTypes", getFieldImports(queryModelInfo));
        ctx.put("relationFieldsImportJavaTypes", getRelationFieldImports(queryModelInfo));
        return ctx;
    }

    /**
     * Returns the first member flagged as primary key; a model with none throws, so no file is
     * written for it.
     */
    private static QueryModelField findPrimaryKey(QueryModelInfo queryModelInfo) {
        return queryModelInfo.getMembers().stream()
                .filter(QueryModelField::isPrimaryKey)
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("模型 %s 没有主键信息， 无法生成", queryModelInfo.getModelName())));
    }

    /**
     * A TreeSet sorts and deduplicates the candidates: member types java.util.Date, int and
     * java.math.BigDecimal plus a relation key type java.util.Date give {java.math.BigDecimal,
     * java.util.Date}.
     */
    private static Set<String> getFieldImports(QueryModelInfo queryModelInfo) {
        TreeSet<String> fieldImports = queryModelInfo.getMembers().stream()
                .map(QueryModelField::getJavaType)
                .filter(NOT_PRIMITIVE_TYPE)
                .collect(Collectors.toCollection(TreeSet::new));
        List<String> relationToFieldPrimaryKeyJavaTypes = queryModelInfo.getRelationToMembers().stream()
                .map(QueryModelRelationToField::getPrimaryKeyJavaType)
                .filter(NOT_PRIMITIVE_TYPE)
                .collect(Collectors.toList());
        fieldImports.addAll(relationToFieldPrimaryKeyJavaTypes);
        return fieldImports;
    }

    private Set<String> getRelationFieldImports(QueryModelInfo queryModelInfo) {
        // Each relation adds the entity class and its Q-prefixed query model: relation Order with
        // entityPackage a.entity and queryModelPackageName a.qm yields a.entity.Order and
        // a.qm.QOrder.
        return queryModelInfo.getRelationToMembers().stream()
                .flatMap(x -> Stream.of(entityPackage + "." + x.getModelName(), queryModelPackageName + ".Q" + x.getModelName()))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private Template buildQueryModelTemplate() {
        // Templates are resolved from the classpath; run builds the engine once and reuses the
        // template for every model.
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();
        return ve.getTemplate("QModel.java.vm");
    }


    /**
     * The first argument names the settings file, except after generateFront, where the second
     * does: [generateFront, x.yaml] gives x.yaml, while [generateFront] and [] give the default.
     */
    private static String getGlobalSettingFileName(String[] args) {
        if (ArrayUtils.isEmpty(args)) {
            return DEFAULT_SETTING_FILE_NAME;
        } else if ("generateFront".equals(args[0])) {
            if (args.length > 1) {
                return args[1];
            } else {
                return DEFAULT_SETTING_FILE_NAME;
            }
        } else {
            return args[0];
        }
    }

    private List<QueryModelInfo> loadQueryModelInfos() {
        // Built outside the try block, so the validation error for missing data source names
        // propagates out of run instead of being printed.
        String loadQueryModelInfosUrl = buildLoadQueryModelInfosUrl();
        OkHttpClient okHttpClient = new OkHttpClient.Builder().readTimeout(200, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(loadQueryModelInfosUrl).build();
        Call call = okHttpClient.newCall(request);
        try (Response response = call.execute()) {
            // A non-success status is only printed, and the method falls through to an empty list,
            // so run writes nothing.
            if (!response.isSuccessful()) {
                System.out.println(response);
            } else {
                ResponseBody body = response.body();
                if (body != null) {
                    ObjectNode responseNode = MAPPER.readValue(body.bytes(), ObjectNode.class);
                    CollectionType queryModelInfoListType = MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, QueryModelInfo.class);
                    // The model list is read from the data field of the response into an ArrayList
                    // of QueryModelInfo.
                    return MAPPER.readerFor(queryModelInfoListType).readValue(responseNode.get("data"));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Lists.newArrayList();
    }

    private String buildLoadQueryModelInfosUrl() {
        // Throws NullPointerException when no names were given and IllegalArgumentException when
        // the list is empty.
        Validate.notEmpty(dataSourceNames, "必须至少配置一个数据源");
        String loadQueryModelInfosUrl = daoServiceBackendUrl + "/api/setting/modelInfo/findQueryModelInfos?";
        String params = dataSourceNames.stream().map(x -> DATA_SOURCE_NAMES_URL_TOKEN + x).collect(Collectors.joining("&"));
        return loadQueryModelInfosUrl + params;
    }

    @Override
    public void run() {
        List<QueryModelInfo> queryModelInfos = loadQueryModelInfos();
        Template queryModelTemplate = buildQueryModelTemplate();
        // An empty filter means every fetched model is generated; otherwise matching uses the
        // model name, not the query model name.
        boolean isDetermineModels = determineModels != null && !determineModels.isEmpty();
        for (QueryModelInfo queryModelInfo : queryModelInfos) {
            try {
                if (isDetermineModels && !determineModels.contains(queryModelInfo.getModelName())) {
                    continue;
                }
                VelocityContext ctx = buildVelocityContext(queryModelInfo);
                Path queryModelOutputPath = buildOutputPath(queryModelInfo.getQueryModelName());
                // The target file is created or truncated, so existing output is overwritten; a
                // missing output directory raises an IOException that is printed for this model
                // only.
                try (Writer writer = Files.newBufferedWriter(queryModelOutputPath, StandardCharsets.UTF_8)) {
                    queryModelTemplate.merge(ctx, writer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }


}
