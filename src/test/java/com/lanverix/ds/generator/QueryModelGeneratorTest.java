/*
 * Tests the root command, run without a command name, which writes one Q<Model>.java per model
 * that has a primary key. generate asks for two data sources and sets the query and entity
 * packages. The tests cover the request path, the generated class body, the -m filter, the case
 * with no source, and a failed backend answer.
 */
package com.lanverix.ds.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ObjectArrays;

import okhttp3.mockwebserver.MockResponse;

import org.junit.jupiter.api.Test;

/**
 * The root command: Q<Model>.java query models.
 */
class QueryModelGeneratorTest extends GeneratorTestBase {

    /**
     * Order has a Long key, a String field, a BigDecimal field and a list relation to OrderItem
     * under the alias orderItems, which covers the path types asserted below.
     */
    private static final String ORDER = queryModel("Order",
            "{\"modelName\": \"OrderItem\", \"alias\": \"orderItems\", \"primaryKeyJavaType\": \"java.lang.Long\"}",
            field("id", "java.lang.Long", true), field("orderNo", "java.lang.String", false),
            field("amount", "java.math.BigDecimal", false));

    private static final String NO_KEY = queryModel("NoKey", "", field("name", "java.lang.String", false));

    private static final String CUSTOMER = queryModel("Customer", "", field("id", "java.lang.Long", true));

    private void generate(String... extraArgs) {
        String[] args = {"-S", backendUrl(), "-N", "order_db", "-N", "user_db", "-o", tempDir.toString(),
                "-p", "com.example.query", "-e", "com.example.entity"};
        QueryModelGenerator.main(ObjectArrays.concat(args, extraArgs, String.class));
    }

    @Test
    void writesQueryModelsOfTheDataSources() throws Exception {
        answer(ORDER, NO_KEY);
        generate();

        assertEquals("/dao/api/setting/modelInfo/findQueryModelInfos?dataSourceNames%5B%5D=order_db&dataSourceNames%5B%5D=user_db",
                backend.takeRequest().getPath());
        // The model without a primary key gets no file
        assertEquals("QOrder.java", list(tempDir));
        String qOrder = read(tempDir.resolve("QOrder.java"));
        assertTrue(qOrder.startsWith("package com.example.query;"));
        // Entity classes come from the -e package and query classes from -p, including QOrderItem
        // for the relation target, although no file for it is written here.
        assertTrue(qOrder.contains("import com.example.entity.Order;"));
        assertTrue(qOrder.contains("import java.math.BigDecimal;"));
        assertTrue(qOrder.contains("import com.example.entity.OrderItem;"));
        assertTrue(qOrder.contains("import com.example.query.QOrderItem;"));
        assertTrue(qOrder.contains("public class QOrder extends EntityPathBase<Order>"));
        // The static instance is named after the model with a lower-case first letter.
        assertTrue(qOrder.contains("public static final QOrder order = new QOrder(\"order\");"));
        assertTrue(qOrder.contains("public final NumberPath<Long> id = createNumber(\"id\", Long.class);"));
        assertTrue(qOrder.contains("public final StringPath orderNo = createString(\"orderNo\");"));
        assertTrue(qOrder.contains("public final NumberPath<BigDecimal> amount"));
        assertTrue(qOrder.contains("amount注释"));
        assertTrue(qOrder.contains("public final ListPath<OrderItem, QOrderItem> orderItems"));
    }

    @Test
    void determineModelsLimitsTheModelsWritten() throws Exception {
        answer(ORDER, CUSTOMER);
        // -m Customer leaves Order out, although the backend returned it.
        generate("-m", "Customer");

        assertEquals("QCustomer.java", list(tempDir));
    }

    @Test
    void withoutDataSourceNoRequestIsSent() throws Exception {
        // Neither -N nor -p is given, so the test expects no request at all.
        QueryModelGenerator.main(new String[]{"-S", backendUrl(), "-o", tempDir.toString()});

        assertEquals(0, backend.getRequestCount());
        assertEquals("", list(tempDir));
    }

    @Test
    void failedAnswerWritesNothing() throws Exception {
        // The body is a valid model list and only the status code is 500, so an empty folder shows
        // that the status alone stops the write.
        backend.enqueue(new MockResponse().setResponseCode(500).setBody("{\"data\": [" + ORDER + "]}"));
        generate();

        assertEquals(1, backend.getRequestCount());
        assertEquals("", list(tempDir));
    }
}
