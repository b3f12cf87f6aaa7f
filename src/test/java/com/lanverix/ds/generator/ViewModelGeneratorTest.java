/*
 * Tests generateView, which reads view models from the dsViewModel endpoint for two data sources
 * and writes <Name>View.java classes into a folder that does not exist yet. The checks cover the
 * request path, package, imports, field comments, the Long serializer annotation, getters, the -m
 * filter, and that an existing file is kept.
 */
package com.lanverix.ds.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ObjectArrays;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * generateView: <Name>View.java view models.
 */
class ViewModelGeneratorTest extends GeneratorTestBase {

    /**
     * View models carry viewModelName and members only, with no relationToMembers, and their
     * fields reuse the shared field helper.
     */
    private static String viewModel(String viewModelName, String... fields) {
        return String.format("{\"viewModelName\": \"%s\", \"members\": [%s]}", viewModelName, String.join(", ", fields));
    }

    private static final String SUMMARY = viewModel("OrderSummary",
            field("orderId", "java.lang.Long", false), field("total", "java.math.BigDecimal", false));

    private static final String DAILY = viewModel("Daily", field("day", "java.lang.String", false));

    private Path generate(String... extraArgs) {
        Path out = tempDir.resolve("views");
        String[] args = {"generateView", "-S", backendUrl(), "-N", "order_db", "-N", "user_db", "-o", out.toString(),
                "-e", "com.example.view"};
        QueryModelGenerator.main(ObjectArrays.concat(args, extraArgs, String.class));
        return out;
    }

    @Test
    void writesViewsIntoNewFolder() throws Exception {
        answer(SUMMARY, DAILY);
        Path out = generate();

        // Views use the dsViewModel path, with the same dataSourceNames[] parameters as the query
        // model request.
        assertEquals("/dao/api/setting/dsViewModel?dataSourceNames%5B%5D=order_db&dataSourceNames%5B%5D=user_db",
                backend.takeRequest().getPath());
        assertTrue(Files.exists(out.resolve("DailyView.java")));
        String view = read(out.resolve("OrderSummaryView.java"));
        assertTrue(view.startsWith("package com.example.view;"));
        assertTrue(view.contains("import java.math.BigDecimal;"));
        assertTrue(view.contains("public class OrderSummaryView {"));
        assertTrue(view.contains("total注释"));
        // As in entities, a Long field carries the ToStringSerializer annotation.
        assertTrue(view.contains("@JsonSerialize(using = ToStringSerializer.class)\n    private Long orderId;"));
        assertTrue(view.contains("    private BigDecimal total;"));
        assertTrue(view.contains("public BigDecimal getTotal()"));
    }

    @Test
    void determineModelsLimitsTheViews() throws Exception {
        answer(SUMMARY, DAILY);
        Path out = generate("-m", "Daily");

        // Of the views, only DailyView.java is written, and the listing also expects an entry
        // named entity in the output folder.
        assertEquals("DailyView.java,entity", list(out));
    }

    @Test
    void existingViewIsLeftUnchanged() throws Exception {
        // The marker file exists before the run, and the test expects it to be left untouched.
        Path out = Files.createDirectories(tempDir.resolve("views"));
        Files.write(out.resolve("DailyView.java"), "// mine".getBytes(StandardCharsets.UTF_8));
        answer(DAILY);
        generate();

        assertEquals("// mine", read(out.resolve("DailyView.java")));
    }
}
