/*
 * Tests generateFront, selected here by project keys rather than data sources, which writes the
 * same two files, ModelGraph.js and ModelGraph.d.ts, into each -o folder. The backend answer holds
 * a duplicate Order from a second data source. The checks expect one entry per model name, field
 * and relation lines in the JS, and matching interfaces in the declaration file.
 */
package com.lanverix.ds.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * generateFront: ModelGraph.js and ModelGraph.d.ts into every -o.
 */
class FrontGeneratorTest extends GeneratorTestBase {

    @Test
    void writesModelGraphIntoEveryOutput() throws Exception {
        String order = queryModel("Order",
                "{\"modelName\": \"OrderItem\", \"alias\": \"orderItems\", \"primaryKeyJavaType\": \"java.lang.Long\"}",
                field("id", "java.lang.Long", true), field("orderNo", "java.lang.String", false));
        String orderItem = queryModel("OrderItem", "", field("id", "java.lang.Long", true));
        // The same model from a second data source appears once
        answer(order, orderItem, queryModel("Order", "", field("id", "java.lang.Long", true)));
        Path existing = Files.createDirectories(tempDir.resolve("web"));
        // This folder and its parent are both missing, so the command must create nested folders,
        // while existing is created beforehand.
        Path created = tempDir.resolve("admin").resolve("src");

        QueryModelGenerator.main(new String[]{"generateFront", "-S", backendUrl(), "-p", "shop", "-p", "crm",
                "-o", existing.toString(), "-o", created.toString()});

        // Each -p value becomes one projectKeys[] parameter, in argument order.
        assertEquals("/dao/api/setting/modelInfo/findQueryModelInfos?projectKeys%5B%5D=shop&projectKeys%5B%5D=crm",
                backend.takeRequest().getPath());
        for (Path out : new Path[]{existing, created}) {
            // list sorts the names, so this asserts exactly these two files and nothing else.
            assertEquals("ModelGraph.d.ts,ModelGraph.js", list(out));
            String js = read(out.resolve("ModelGraph.js"));
            // Splitting on the entry header yields one more piece than there are matches, so 1
            // means the duplicated Order was written once.
            assertEquals(1, js.split("  Order: \\{").length - 1);
            assertTrue(js.contains("{ name: 'id', jsType: 'number', comment: 'id注释', primaryKey: true },"));
            assertTrue(js.contains("{ name: 'orderNo', jsType: 'string', comment: 'orderNo注释', primaryKey: false },"));
            assertTrue(js.contains("{ model: 'OrderItem', alias: 'orderItems' },"));
            assertTrue(js.contains("  OrderItem: {"));
            assertTrue(js.contains("export default ModelGraph;"));
            String ts = read(out.resolve("ModelGraph.d.ts"));
            assertTrue(ts.contains("export interface Order {\n  /** id注释 */\n  id: number;\n  /** orderNo注释 */\n  orderNo: string;\n}"));
            assertTrue(ts.contains("export interface OrderItem {"));
            assertTrue(ts.contains("  Order: ModelDescription;\n"));
            assertTrue(ts.contains("  OrderItem: ModelDescription;\n"));
        }
    }
}
