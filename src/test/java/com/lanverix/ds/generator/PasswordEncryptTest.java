/*
 * Runs the pwdEncrypt command against an in-memory H2 database seeded with three data_source rows.
 * It then decrypts the stored values with the same key to show that each non-empty password was
 * encrypted, while null stays null.
 */
package com.lanverix.ds.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * pwdEncrypt: AES-encrypts password and ddl_password of every data_source row.
 */
class PasswordEncryptTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the command's
     * own connection sees the table the test created.
     */
    private static final String URL = "jdbc:h2:mem:pwdEncrypt;DB_CLOSE_DELAY=-1";

    /**
     * Sixteen ASCII characters give a 16-byte key, passed to the command via -K and to the
     * decrypting AES below.
     */
    private static final String KEY = "0123456789abcdef";

    @Test
    void encryptsEveryPassword() throws Exception {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource(URL, "sa", ""));
        // The schema is read from stubs/data_source.sql relative to the working directory.
        jdbcTemplate.execute(new String(Files.readAllBytes(Paths.get("stubs", "data_source.sql")), StandardCharsets.UTF_8));
        // The rows cover both passwords set, non-ASCII text with a null ddl_password, and empty
        // strings in both columns.
        jdbcTemplate.update("INSERT INTO data_source VALUES (1, 'secret', 'ddl-secret'), (2, '密码', NULL), (3, '', '')");

        QueryModelGenerator.main(new String[]{"pwdEncrypt", "-U", URL, "-u", "sa", "-P", "", "-d", "org.h2.Driver", "-K", KEY});

        AES aes = new AES(KEY.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> first = jdbcTemplate.queryForMap("SELECT * FROM data_source WHERE id = 1");
        assertNotEquals("secret", first.get("password"));
        assertEquals("secret", aes.decryptStr((String) first.get("password")));
        assertEquals("ddl-secret", aes.decryptStr((String) first.get("ddl_password")));
        Map<String, Object> second = jdbcTemplate.queryForMap("SELECT * FROM data_source WHERE id = 2");
        assertEquals("密码", aes.decryptStr((String) second.get("password")));
        assertNull(second.get("ddl_password"));
        Map<String, Object> third = jdbcTemplate.queryForMap("SELECT * FROM data_source WHERE id = 3");
        // The empty password stays empty, and the test expects the empty ddl_password to come back
        // as null.
        assertEquals("", third.get("password"));
        assertNull(third.get("ddl_password"));
    }
}
