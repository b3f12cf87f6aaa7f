-- The data service backend's data_source table in its plainest form: the columns pwdEncrypt reads and writes.
CREATE TABLE data_source (
    id BIGINT PRIMARY KEY,
    password VARCHAR(512),
    ddl_password VARCHAR(512)
);
