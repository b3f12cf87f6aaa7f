/*
 * Shared setup for the generator tests: every test gets its own MockWebServer and temporary folder
 * and queues JSON answers with answer. Model JSON is built with field and queryModel, and results
 * are checked through read and list.
 */
package com.lanverix.ds.generator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test helper: a MockWebServer as the data service backend, a temporary folder, and JSON
 * builders for the models it answers.
 */
abstract class GeneratorTestBase {

    protected MockWebServer backend;

    @TempDir
    protected Path tempDir;

    @BeforeEach
    void startBackend() throws IOException {
        // A fresh server per test keeps queued responses and recorded requests from leaking
        // between tests.
        backend = new MockWebServer();
        backend.start();
    }

    @AfterEach
    void stopBackend() throws IOException {
        backend.shutdown();
    }

    protected String backendUrl() {
        // The /dao prefix is why the asserted request paths start with /dao/api.
        return backend.url("/dao").toString();
    }

    /**
     * Answers the next request with the envelope {"data": [models]}.
     */
    protected void answer(String... models) {
        backend.enqueue(new MockResponse().setBody("{\"data\": [" + String.join(", ", models) + "]}"));
    }

    protected static String field(String fieldName, String javaType, boolean primaryKey) {
        return String.format("{\"fieldName\": \"%s\", \"javaType\": \"%s\", \"jsType\": \"%s\", \"columnComment\": \"%s注释\", \"primaryKey\": %s}",
                fieldName, javaType, javaType.endsWith("String") ? "string" : "number", fieldName, primaryKey);
    }

    protected static String queryModel(String modelName, String relations, String... fields) {
        return String.format("{\"modelName\": \"%s\", \"members\": [%s], \"relationToMembers\": [%s]}",
                modelName, String.join(", ", fields), relations);
    }

    protected static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    protected static String list(Path folder) throws IOException {
        // A missing folder lists as empty, so tests can assert that nothing was written whether or
        // not the folder was created.
        if (!Files.exists(folder)) {
            return "";
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(x -> x.getFileName().toString()).sorted().collect(Collectors.joining(","));
        }
    }
}
