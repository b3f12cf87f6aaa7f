/*
 * Tests the generateEntity command end to end: each test queues a canned model list on the mock
 * backend, runs QueryModelGenerator.main through generate, then reads UserAccount.java back as
 * text. The checks cover the request path, the package, imports, table and column names, and key
 * and version annotations. They also check that an existing file or a keyless model leads to no
 * write.
 */
package com.lanverix.ds.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ObjectArrays;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * generateEntity: <Model>.java entities.
 */
class EntityGeneratorTest extends GeneratorTestBase {

    /**
     * A BigInteger primary key plus Long, String and Integer fields, so one model covers the key
     * import, the Long serializer annotation and the -v version field.
     */
    private static final String ACCOUNT = queryModel("UserAccount", "",
            field("id", "java.math.BigInteger", true), field("ownerId", "java.lang.Long", false),
            field("name", "java.lang.String", false), field("version", "java.lang.Integer", false));

    private Path generate(String... extraArgs) {
        Path out = tempDir.resolve("out");
        // The fixed options point -S at the mock backend, ask for data source user_db, and set the
        // output folder and entity package. The out folder does not exist yet, so the command must
        // create it.
        String[] args = {"generateEntity", "-S", backendUrl(), "-N", "user_db", "-o", out.toString(),
                "-e", "com.example.entity"};
        QueryModelGenerator.main(ObjectArrays.concat(args, extraArgs, String.class));
        return out;
    }

    @Test
    void writesEntityIntoNewFolder() throws Exception {
        answer(ACCOUNT);
        // -v names the field that gets @Version and -G names the generator placed on the @Id
        // field; both are checked below.
        Path out = generate("-v", "version", "-G", "idGenerator");

        // The single -N value becomes one URL-encoded dataSourceNames[] parameter under the /dao
        // prefix of backendUrl.
        assertEquals("/dao/api/setting/modelInfo/findQueryModelInfos?dataSourceNames%5B%5D=user_db",
                backend.takeRequest().getPath());
        String entity = read(out.resolve("UserAccount.java"));
        assertTrue(entity.startsWith("package com.example.entity;"));
        // The primary key's type is imported too
        assertTrue(entity.contains("import java.math.BigInteger;"));
        // Camel-case names are expected as snake_case table and column names; for example, ownerId
        // becomes owner_id.
        assertTrue(entity.contains("@Table(name = \"user_account\")\npublic class UserAccount {"));
        assertTrue(entity.contains("@Id\n    @GeneratedValue(generator = \"idGenerator\")\n    @Column(name = \"id\")\n"
                + "    private BigInteger id;"));
        assertTrue(entity.contains("@Column(name = \"owner_id\")\n    @JsonSerialize(using = ToStringSerializer.class)\n"
                + "    private Long ownerId;"));
        assertTrue(entity.contains("@Column(name = \"version\")\n    @Version\n    private Integer version;"));
        assertTrue(entity.contains("public void setOwnerId(Long ownerId)"));
        assertFalse(entity.contains("@Data"));
    }

    @Test
    void existingEntityIsLeftUnchanged() throws Exception {
        Path out = Files.createDirectories(tempDir.resolve("out"));
        // The folder and a marker file exist before the run, so equal content afterwards shows the
        // file was not overwritten.
        Files.write(out.resolve("UserAccount.java"), "// mine".getBytes(StandardCharsets.UTF_8));
        answer(ACCOUNT);
        generate();

        assertEquals("// mine", read(out.resolve("UserAccount.java")));
    }

    @Test
    void modelWithoutKeyIsSkippedAndNextIsWritten() throws Exception {
        // The keyless model comes first, so this also checks that the run goes on to the next
        // model after skipping one.
        answer(queryModel("NoKey", "", field("name", "java.lang.String", false)), ACCOUNT);
        Path out = generate();

        assertTrue(Files.exists(out.resolve("UserAccount.java")));
        assertFalse(Files.exists(out.resolve("NoKey.java")));
    }

    @Test
    void lombokReplacesAccessors() throws Exception {
        answer(ACCOUNT);
        String entity = read(generate("-L", "true").resolve("UserAccount.java"));

        assertTrue(entity.contains("import lombok.Data;"));
        assertTrue(entity.contains("@Data\n@Entity"));
        assertFalse(entity.contains("public Long getOwnerId()"));
    }
}
