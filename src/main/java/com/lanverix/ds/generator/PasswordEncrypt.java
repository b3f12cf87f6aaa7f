/*
 * Rewrites the stored credentials of a data_source table in place. It connects with the option
 * fields, reads id, password and ddl_password for all rows, and replaces each non-empty value with
 * its AES ciphertext as hex text. It then writes every row back with one batched UPDATE.
 */
package com.lanverix.ds.generator;

import cn.hutool.crypto.symmetric.AES;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import lombok.Data;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

import picocli.CommandLine.Option;

public class PasswordEncrypt implements Runnable {

    @Option(names = {"-U", "--jdbc-url"},
            description = "数据源信息所在库的 jdbc URL")
    private String jdbcUrl;

    @Option(names = {"-u", "--username"},
            description = "所在库用户名")
    private String username;

    @Option(names = {"-P", "--password"},
            description = "所在库密码")
    private String password;

    @Option(names = {"-d", "--driver-class-name"},
            description = "所在库连接驱动类名")
    private String driverClassName = "com.mysql.jdbc.Driver";

    @Option(names = {"-K", "--security-key"},
            description = "加密秘钥")
    private String securityKey = "REPLACE_WITH_32_BYTE_SECRET_KEY!";

    @Override
    @SneakyThrows
    public void run() {
        SimpleDriverDataSource dataSource = createDataSource();
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        SymmetricCrypto encryptor = new AES(securityKey.getBytes());
        // BeanPropertyRowMapper maps column ddl_password to property ddlPassword by
        // underscore-to-camel-case matching, and the whole table is held in memory for the batch
        // below.
        final List<DataSourcePasswords> dataSourcePasswordsList = jdbcTemplate.query(
                "SELECT id, password, ddl_password FROM data_source",
                BeanPropertyRowMapper.newInstance(DataSourcePasswords.class));
        dataSourcePasswordsList.forEach(x -> {
            // Null and empty values are skipped here, so they reach the UPDATE unencrypted.
            if (StringUtils.isNotEmpty(x.getPassword())) {
                String encryptedPassword = encryptor.encryptHex(x.getPassword());
                x.setPassword(encryptedPassword);
            }
            if (StringUtils.isNotEmpty(x.getDdlPassword())) {
                String encryptedPassword = encryptor.encryptHex(x.getDdlPassword());
                x.setDdlPassword(encryptedPassword);
            }
        });
        // setValues is called with i from 0 to getBatchSize() - 1, so list order is batch order
        // and an empty table gives an empty batch.
        jdbcTemplate.batchUpdate("UPDATE data_source SET password = ?, ddl_password = ? WHERE id = ?", new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                DataSourcePasswords dataSourcePasswords = dataSourcePasswordsList.get(i);
                ps.setString(1, dataSourcePasswords.getPassword());
                // An empty ddl password is stored as SQL NULL, while an empty password at
                // parameter 1 is written back as it was.
                if (StringUtils.isNotEmpty(dataSourcePasswords.getDdlPassword())) {
                    ps.setString(2, dataSourcePasswords.getDdlPassword());
                } else {
                    ps.setNull(2, Types.VARCHAR);
                }
                // The id is unboxed here, so each row needs a non-null id.
                ps.setLong(3, dataSourcePasswords.getId());
            }

            @Override
            public int getBatchSize() {
                return dataSourcePasswordsList.size();
            }
        });
    }

    private SimpleDriverDataSource createDataSource() throws InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        SimpleDriverDataSource dataSource = new SimpleDriverDataSource();
        Class<?> clazz = Class.forName(driverClassName);
        dataSource.setDriver((Driver) clazz.newInstance());
        dataSource.setUrl(jdbcUrl);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        return dataSource;
    }

    @Data
    public static class DataSourcePasswords {
        private Long id;
        private String password;
        private String ddlPassword;
    }

}
