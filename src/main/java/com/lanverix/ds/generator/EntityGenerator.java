/*
 * Generates one Java entity source file for each query model fetched from the data-service
 * backend. run first creates an entity folder under the output path. loadQueryModelInfos then
 * builds a GET URL from the data source names and maps the "data" array of the JSON reply onto
 * QueryModelInfo objects. For each model allowed by the -m filter, buildEntityVelocityContext
 * fills a Velocity context from the command-line options and the model, and the Entity.java.vm
 * classpath template is merged into a ModelName.java file. A model without a primary key, or whose
 * file already exists, is reported and skipped while the remaining models still run.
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

/**
 * 生成 entity.java
 */
@CommandLine.Command(description = "生成 Entity java 文件")
public class EntityGenerator implements Runnable {
    /**
     * Shared Jackson mapper; the static block makes it ignore JSON properties that QueryModelInfo
     * does not declare, so extra fields in the backend reply do not abort parsing.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    /**
     * The request path "/api/setting/modelInfo/findQueryModelInfos" is appended to this value
     * directly, with no separator added.
     */
    @CommandLine.Option(names = {"-S", "-backendServer"}, description = "数据服务后台地址, 例如: http://172.16.0.1:8083/dao")
    private String daoServiceBackendUrl;

    /**
     * Each name becomes one dataSourceNames%5B%5D query parameter; at least one name is required,
     * which buildLoadQueryModelInfosUrl checks.
     */
    @CommandLine.Option(names = {"-N", "-dataSourceNames" }, description = "数据源名称")
    private List<String> dataSourceNames;

    @CommandLine.Option(names = {"-o", "-outputPath"}, description = "生成文件的输出路径")
    private String outputPath;

    @CommandLine.Option(names = {"-e", "-entityPackage"}, description = "实体所在包名")
    private String entityPackage;

    /**
     * Handed to the template unchanged as ecEntityPrimaryKeyGenerator.
     */
    @CommandLine.Option(names = {"-G", "-ecEntityPrimaryKeyGenerator"}, description = "主键生成策略,默认使用snowFlakeGenerator")
    private String ecEntityPrimaryKeyGenerator = "snowFlakeGenerator";

    @CommandLine.Option(names = {"-v", "-versionFieldName"}, description = "乐观锁版本号字段名称")
    private String versionFieldName;

    /**
     * Kept as a string rather than a boolean and passed to the template as is; "false" applies
     * when -L is not given.
     */
    @CommandLine.Option(names = {"-L", "-enableLombok"}, description = "生成实体使用lombok注解")
    private String enableLombok = "false";

    /**
     * An empty set, the default, means every loaded model is generated; otherwise only models
     * whose name equals an entry exactly are generated.
     */
    @CommandLine.Option(names = {"-m", "-determineModels"}, description = "限定生成的模型")
    private Set<String> determineModels = Sets.newHashSet();

    @Override
    public void run() {
        createDirectory(outputPath);
        // An empty list, which is what an HTTP or parse failure produces, leaves the loop with
        // nothing to do.
        List<QueryModelInfo> queryModelInfos = loadQueryModelInfos();
        boolean isDetermineModels = determineModels != null && !determineModels.isEmpty();
        for (QueryModelInfo queryModelInfo : queryModelInfos) {
            try {
                if (!isDetermineModels || determineModels.contains(queryModelInfo.getModelName())){
                    // A fresh engine is built and initialized for each model before the template
                    // is fetched.
                    Template entityTemplate = getVelocityEngine().getTemplate("Entity.java.vm");
                    VelocityContext entityCtx = buildEntityVelocityContext(queryModelInfo);
                    Path entityPath = buildEntityOutputPath(queryModelInfo.getModelName());
                    try {
                        // createFile throws an IOException when the file already exists, so an
                        // existing entity is never overwritten; the catch below prints it and the
                        // loop moves on to the next model.
                        Files.createFile(entityPath);
                        try (Writer writer = Files.newBufferedWriter(entityPath, StandardCharsets.UTF_8)) {
                            entityTemplate.merge(entityCtx, writer);
                        }
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            } catch (RuntimeException e) {
                // Reached for the RuntimeException that findPrimaryKey throws for a model without
                // a key, so one such model does not stop the others.
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the Java types of the model's members plus the primary-key types of its relation-to
     * members that pass QueryModelGenerator.NOT_PRIMITIVE_TYPE; the TreeSet sorts them and drops
     * duplicates, so two fields of one type yield a single import.
     */
    private static Set<String> getFieldImports(QueryModelInfo queryModelInfo) {
        TreeSet<String> fieldImports = queryModelInfo.getMembers()
                                                .stream()
                                                .map(QueryModelField::getJavaType)
                                                .filter(QueryModelGenerator.NOT_PRIMITIVE_TYPE)
                                                .collect(Collectors.toCollection(TreeSet::new));

        List<String> relationToFieldPrimaryKeyJavaTypes = queryModelInfo.getRelationToMembers()
                                                                        .stream()
                                                                        .map(QueryModelRelationToField::getPrimaryKeyJavaType)
                                                                        .filter(QueryModelGenerator.NOT_PRIMITIVE_TYPE)
                                                                        .collect(Collectors.toList());
        fieldImports.addAll(relationToFieldPrimaryKeyJavaTypes);
        return fieldImports;
    }

    /**
     * Query-string prefix placed before each data source name; the brackets are percent-encoded.
     */
    private static final String DATA_SOURCE_NAMES_URL_TOKEN = "dataSourceNames%5B%5D=";

    private VelocityEngine getVelocityEngine(){
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();
        return ve;
    }

    /**
     * 是否有类型为long的字段
     */
    private boolean hasLongField(List<QueryModelField> members) {
        // A null or empty member list yields false.
        if (CollectionUtils.isEmpty(members)) {
            return false;
        }
        // Compares the short type name case-insensitively, so both "long" and "Long" count;
        // members whose short name is null are skipped.
        QueryModelField queryModelField = members.stream()
                .filter(p -> null != p.getShortJavaTypeName() &&
                        "long".equalsIgnoreCase(p.getShortJavaTypeName()))
                .findFirst()
                .orElse(null);
        return null != queryModelField;
    }

    private VelocityContext buildEntityVelocityContext(QueryModelInfo queryModelInfo) {
        VelocityContext entityCtx = new VelocityContext();
        entityCtx.put("entityPackage", entityPackage);
        entityCtx.put("modelName", queryModelInfo.getModelName());
        // The table name is taken from the model's underscore-form name.
        entityCtx.put("tableName", queryModelInfo.getUnderscoreModelName());
        entityCtx.put("primaryKey", findPrimaryKey(queryModelInfo));
        entityCtx.put("enableLombok", enableLombok);
        entityCtx.put("ecEntityPrimaryKeyGenerator",this.ecEntityPrimaryKeyGenerator);
        // versionFieldName and hasLongField are put only when they apply, so otherwise the
        // template sees them as absent rather than as empty or false.
        if (StringUtils.isNotBlank(versionFieldName)) {
            entityCtx.put("versionFieldName", versionFieldName);
        }
        if (hasLongField(queryModelInfo.getMembers())) {
            entityCtx.put("hasLongField", "true");
        }
        // Imports are computed first: getFieldsWithoutPrimaryKey removes the key from the model's
        // own member list, and the key's type may need an import too.
        entityCtx.put("fieldImportJavaTypes", getFieldImports(queryModelInfo));
        entityCtx.put("fieldsWithoutPrimaryKey", getFieldsWithoutPrimaryKey(queryModelInfo));
        return entityCtx;
    }

    /**
     * Removes the key from the model's own member list and returns that same list, so the
     * QueryModelInfo is changed in place and a later findPrimaryKey on it no longer finds this
     * field.
     */
    private static List<QueryModelField> getFieldsWithoutPrimaryKey(QueryModelInfo queryModelInfo) {
        QueryModelField primaryKey = findPrimaryKey(queryModelInfo);
        if (null != primaryKey) {
            queryModelInfo.getMembers().remove(primaryKey);
        }
        return queryModelInfo.getMembers();
    }

    private Path buildEntityOutputPath(String modelName) {
        // For model Order and output path out, this gives out/Order.java, directly in the output
        // path rather than in the entity folder that createDirectory makes.
        return Paths.get(outputPath, modelName + ".java");
    }

    private List<QueryModelInfo> loadQueryModelInfos() {
        String loadQueryModelInfosUrl = buildLoadQueryModelInfosUrl();
        // A read may wait up to 200 seconds for the backend.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().readTimeout(200, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(loadQueryModelInfosUrl)
                .build();
        Call call = okHttpClient.newCall(request);
        try (Response response = call.execute()) {
            // A non-2xx reply is printed and ends in the empty list returned below.
            if (!response.isSuccessful()) {
                System.out.println(response);
            } else {
                ResponseBody body = response.body();
                if (body != null) {
                    // The reply wraps the model list in a data property; only that node is mapped
                    // to ArrayList<QueryModelInfo>.
                    ObjectNode responseNode = MAPPER.readValue(body.bytes(), ObjectNode.class);
                    CollectionType queryModelInfoListType = MAPPER.getTypeFactory()
                        .constructCollectionType(ArrayList.class, QueryModelInfo.class);
                    return MAPPER.readerFor(queryModelInfoListType).readValue(responseNode.get("data"));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Lists.newArrayList();
    }

    private String buildLoadQueryModelInfosUrl() {
        // With no -N given this throws NullPointerException, and with an empty list
        // IllegalArgumentException; either is thrown outside the IOException catch in
        // loadQueryModelInfos, so it ends run.
        Validate.notEmpty(this.dataSourceNames, "必须至少配置一个数据源");
        String loadQueryModelInfosUrl = this.daoServiceBackendUrl + "/api/setting/modelInfo/findQueryModelInfos?";
        // For names a and b the URL ends with ?dataSourceNames%5B%5D=a&dataSourceNames%5B%5D=b;
        // the names themselves are not percent-encoded.
        String params = dataSourceNames.stream().map(x -> DATA_SOURCE_NAMES_URL_TOKEN + x).collect(Collectors.joining("&"));
        return loadQueryModelInfosUrl + params;
    }

    /**
     * Returns the first member flagged as a primary key; if there is none, it throws a
     * RuntimeException naming the model, which run catches to skip that model.
     */
    private static QueryModelField findPrimaryKey(QueryModelInfo queryModelInfo) {
        return queryModelInfo.getMembers()
                      .stream()
                      .filter(QueryModelField::isPrimaryKey)
                      .findFirst()
                      .orElseThrow(() -> new RuntimeException(String.format("模型 %s 没有主键信息， 无法生成", queryModelInfo.getModelName())));
    }

    /**
     * A blank output path creates nothing; for outputPath out the result is out/entity, and a
     * failed mkdirs only prints a message while generation continues.
     */
    private static void createDirectory(String outputPath) {
        if (StringUtils.isBlank(outputPath)) {
            return;
        }
        String path = Paths.get(outputPath).toString();

        // Joined with the platform's separator; mkdirs also creates the output folder itself.
        if (path.endsWith(File.separator)) {
            path = path + "entity";
        }else{
            path = path + File.separator + "entity";
        }
        File file = new File(path);
        if (!file.exists()) {
            boolean mkdir = file.mkdirs();
            if (!mkdir) {
                System.out.println("创建实体类文件夹失败");
            }
        }
    }


}
