/*
 * Checks the OTel reporter plug-in end to end: Gateway.deploy loads it into a Spring context with
 * a CountingFactory, Log and MessageLog reportables are fed in, and the records that reach an
 * in-memory exporter are checked for order, span context, body, attributes and resource. The
 * factory builds real SDK loggers but also notes which organizations asked for one. That lets
 * tests tell a cached logger from a new one and inject failures or a two-thread race. JUnit makes
 * a new instance per test, so each test gets its own exporter, factory and context. The exporter
 * keeps every record until reset, so later steps reset it first.
 */
package com.mineza.reporter.otel;

import static io.opentelemetry.api.common.AttributeKey.stringKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.Gateway;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.node.api.opentelemetry.Logger;
import io.gravitee.node.opentelemetry.OpenTelemetryFactory;
import io.gravitee.reporter.api.ReportTarget;
import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.api.common.Request;
import io.gravitee.reporter.api.common.Response;
import io.gravitee.reporter.api.v4.common.Message;
import io.gravitee.reporter.api.v4.common.MessageConnectorType;
import io.gravitee.reporter.api.v4.common.MessageOperation;
import io.gravitee.reporter.api.v4.log.Log;
import io.gravitee.reporter.api.v4.log.MessageLog;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.testing.exporter.InMemoryLogRecordExporter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class OtelReporterTest {

    /**
     * Thirty hex digits, two short of a trace id; appending "0" and a digit, or "10", gives the 32
     * hex digits a trace id must have.
     */
    private static final String TRACE = "0af7651916cd43dd8448eb211c8031";
    /**
     * Fourteen hex digits; the same two-character suffix gives the 16 a span id must have.
     */
    private static final String SPAN = "b7ad6b71692033";
    private static final AttributeKey<String> LOG_TYPE = stringKey("gravitee.log.type");

    private final InMemoryLogRecordExporter exporter = InMemoryLogRecordExporter.create();
    private final CountingFactory factory = new CountingFactory(exporter);
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    @AfterEach
    void closeContext() {
        // Runs even when the test fails, so each test's deployed context is closed.
        context.close();
    }

    @Test
    void reportsLogAsOneRecordPerSubEntryInRequestToResponseOrder() throws Exception {
        Reporter reporter = startReporter();
        reporter.report(log("org-1"));

        // One Log with four sub-entries gives four records, ordered entrypoint request, endpoint
        // request, endpoint response, entrypoint response.
        List<LogRecordData> records = records();
        assertEquals(
            List.of("entrypoint-request", "endpoint-request", "endpoint-response", "entrypoint-response"),
            records.stream().map(r -> r.getAttributes().get(LOG_TYPE)).toList()
        );
        // Sub-entry i carries ids ending in 0i, so record i's span context shows which sub-entry
        // built it; for example, record 2 has trace id TRACE + "02".
        for (int i = 0; i < 4; i++) {
            assertEquals(TRACE + "0" + i, records.get(i).getSpanContext().getTraceId());
            assertEquals(SPAN + "0" + i, records.get(i).getSpanContext().getSpanId());
        }
        // The two sub-entries built with a null body give an empty string, not a missing body.
        assertEquals(
            List.of("{\"in\":1}", "", "{\"out\":1}", ""),
            records.stream().map(r -> r.getBody().asString()).toList()
        );
        // The null client identifier adds no key at all; an extra key would break this equality.
        assertEquals(
            common("entrypoint-request").put("http.request.method", "POST").put("http.url", "/echo").build(),
            records.get(0).getAttributes()
        );
        // The status is compared as 201L because the factory stores every non-floating Number as a
        // long attribute.
        assertEquals(
            common("endpoint-response").put("http.response.status_code", 201L).build(),
            records.get(2).getAttributes()
        );

        // With no entrypoint request, the endpoint request decides.
        exporter.reset();
        Log withoutEntrypoint = log("org-1");
        withoutEntrypoint.setEntrypointRequest(null);
        reporter.report(withoutEntrypoint);
        assertEquals("endpoint-request", records().get(0).getAttributes().get(LOG_TYPE));
        // Only three records, since the missing sub-entry is skipped rather than reported empty.
        assertEquals(3, records().size());

        exporter.reset();
        Log untraced = log("org-1");
        // An entrypoint request without a trace id drops the whole Log: none of its records
        // appear, though the other three sub-entries still carry ids.
        untraced.getEntrypointRequest().setTraceId(null);
        reporter.report(untraced);
        assertEquals(List.of(), records());
    }

    @Test
    void reportsMessageLogAsOneRecord() throws Exception {
        Reporter reporter = startReporter();
        // Organization, environment, API name, request id and parent correlation id are left null
        // here; of these, only the organization is set below.
        MessageLog messageLog = new MessageLog();
        messageLog.setOrganizationId("org-1");
        messageLog.setApiId("api-2");
        messageLog.setClientIdentifier("client-2");
        messageLog.setCorrelationId("corr-1");
        messageLog.setConnectorId("kafka");
        messageLog.setOperation(MessageOperation.SUBSCRIBE);
        messageLog.setConnectorType(MessageConnectorType.ENTRYPOINT);
        // The message log's own ids, with suffix "10", set the record's span context.
        messageLog.setTraceId(TRACE + "10");
        messageLog.setSpanId(SPAN + "10");
        Message message = new Message();
        message.setId("msg-1");
        message.setPayload("order created");
        messageLog.setMessage(message);
        reporter.report(messageLog);

        // Operation and connector type appear as their lowercase labels, and the organization id
        // is not among the attributes.
        Attributes metadata = Attributes.builder()
            .put("gravitee.api.id", "api-2")
            .put("gravitee.client.identifier", "client-2")
            .put("gravitee.correlation.id", "corr-1")
            .put("gravitee.connector.id", "kafka")
            .put("gravitee.message.operation", "subscribe")
            .put("gravitee.connector.type", "entrypoint")
            .build();
        LogRecordData record = records().get(0);
        assertEquals(1, records().size());
        assertEquals(TRACE + "10", record.getSpanContext().getTraceId());
        assertEquals(SPAN + "10", record.getSpanContext().getSpanId());
        assertEquals("order created", record.getBody().asString());
        // With a message, its id and its error flag are added; the flag defaults to false and is
        // stored as a boolean.
        assertEquals(
            metadata.toBuilder().put("gravitee.message.id", "msg-1").put("gravitee.message.error", false).build(),
            record.getAttributes()
        );

        exporter.reset();
        // Without a message a record is still emitted, with an empty body and only the metadata
        // attributes.
        messageLog.setMessage(null);
        reporter.report(messageLog);
        assertEquals("", records().get(0).getBody().asString());
        assertEquals(metadata, records().get(0).getAttributes());
    }

    @Test
    void handlesOnlyWhenEnabledAndRecordsAgainAfterRestart() throws Exception {
        // This context never gets reporters.otel.enabled, so the plug-in stays disabled although
        // it is started.
        try (AnnotationConfigApplicationContext disabledContext = new AnnotationConfigApplicationContext()) {
            Reporter disabled = Gateway.deploy(disabledContext, factory);
            disabled.start();
            assertFalse(disabled.canHandle(log("org-1")));
            disabled.report(log("org-1"));
            assertEquals(List.of(), records());
        }

        Reporter reporter = startReporter();
        assertTrue(reporter.canHandle(log("org-1")));
        // Once enabled, it accepts both Log and MessageLog, even an empty one, but not other
        // Reportable types.
        assertTrue(reporter.canHandle(new MessageLog()));
        assertFalse(reporter.canHandle(new Reportable() {}));
        assertEquals(Set.of(ReportTarget.TRACING), reporter.supportedTargets());

        reporter.report(log("org-1"));
        reporter.stop();
        reporter.report(log("org-1"));
        // Reporting while stopped adds nothing: the four records come from the first report only.
        assertEquals(4, records().size());

        reporter.start();
        reporter.report(log("org-1"));
        // Starting again resumes recording; the second accepted report brings the total to eight.
        assertEquals(8, records().size());
    }

    @Test
    void keepsOneLoggerPerOrganizationAndDropsThoseWithout() throws Exception {
        Reporter reporter = startReporter();
        factory.failing = "broken";
        reporter.report(log("org-1"));
        reporter.report(log("org-2"));
        reporter.report(log("org-1"));
        reporter.report(log(" "));
        reporter.report(log("broken"));
        reporter.report(log("broken"));

        // The second org-1 used the cached logger, and the blank id never reached the factory. The
        // second "broken" report did not retry the failed organization.
        assertEquals(List.of("org-1", "org-2", "broken"), factory.requested);
        // Each accepted Log gives one entrypoint-request record, so filtering on that type lists
        // one organization per successful report, read from the resource.
        assertEquals(
            List.of("org-1", "org-2", "org-1"),
            records().stream()
                .filter(r -> r.getAttributes().get(LOG_TYPE).equals("entrypoint-request"))
                .map(r -> r.getResource().getAttribute(stringKey("gravitee.org.id")))
                .toList()
        );
        Attributes resource = records().get(0).getResource().getAttributes();
        assertEquals("gateway-node", resource.get(stringKey("service.instance.id")));
        assertEquals("gio-apim-gateway", resource.get(stringKey("service.name")));
        assertEquals("GATEWAY", resource.get(stringKey("service.namespace")));

        // A failed organization is tried again only after a restart.
        reporter.stop();
        reporter.start();
        reporter.report(log("broken"));
        // After the restart, the failed organization is requested exactly once more.
        assertEquals(List.of("org-1", "org-2", "broken", "broken"), factory.requested);

        // Two threads that both miss the cache for a new organization end up on one logger, the one
        // cached and later stopped, so its records share one resource.
        exporter.reset();
        // A two-party barrier holds each createLogger call until the other arrives, so both
        // threads must miss the cache before either logger exists. A lone call would time out
        // after five seconds.
        factory.together = new CyclicBarrier(2);
        CompletableFuture<Void> other = CompletableFuture.runAsync(() -> reporter.report(log("org-3")));
        reporter.report(log("org-3"));
        other.get(10, TimeUnit.SECONDS);
        // Both reports were recorded, four records each.
        assertEquals(8, records().size());
        // Identity comparison: every record uses the very same Resource, not two equal ones.
        assertTrue(records().stream().allMatch(r -> r.getResource() == records().get(0).getResource()));
    }

    private Reporter startReporter() throws Exception {
        // addFirst makes this source outrank the context's others, so reporters.otel.enabled reads
        // true.
        context.getEnvironment()
            .getPropertySources()
            .addFirst(new MapPropertySource("gateway", Map.of("reporters.otel.enabled", "true")));
        // deploy refreshes the context, which a GenericApplicationContext allows only once, so
        // call this at most once per test.
        Reporter reporter = Gateway.deploy(context, factory);
        reporter.start();
        return reporter;
    }

    private List<LogRecordData> records() {
        // Everything exported since creation or the last reset, read afresh on each call.
        return exporter.getFinishedLogRecordItems();
    }

    /** The attributes every sub-entry of {@link #log} carries; its client identifier is null. */
    private static AttributesBuilder common(String logType) {
        return Attributes.builder()
            .put("gravitee.log.type", logType)
            .put("gravitee.env.id", "env-1")
            .put("gravitee.api.id", "api-1")
            .put("gravitee.api.name", "Echo")
            .put("gravitee.request.id", "req-1");
    }

    /** A log with all four sub-entries, the i-th with trace and span ids ending in 0i. */
    private static Log log(String organizationId) {
        Log log = new Log();
        log.setOrganizationId(organizationId);
        log.setEnvironmentId("env-1");
        log.setApiId("api-1");
        log.setApiName("Echo");
        log.setRequestId("req-1");
        log.setEntrypointRequest(request(0, "/echo", "{\"in\":1}"));
        // The endpoint request and entrypoint response get null bodies, which the first test
        // expects as empty strings.
        log.setEndpointRequest(request(1, "https://backend.local/echo", null));
        log.setEndpointResponse(response(2, "{\"out\":1}"));
        log.setEntrypointResponse(response(3, null));
        return log;
    }

    /**
     * Every request is POST. The index only picks the id suffix, so 0 to 3 match the record order
     * the first test expects.
     */
    private static Request request(int index, String uri, String body) {
        Request request = new Request();
        request.setTraceId(TRACE + "0" + index);
        request.setSpanId(SPAN + "0" + index);
        request.setMethod(HttpMethod.POST);
        request.setUri(uri);
        request.setBody(body);
        return request;
    }

    private static Response response(int index, String body) {
        Response response = new Response();
        response.setTraceId(TRACE + "0" + index);
        response.setSpanId(SPAN + "0" + index);
        response.setStatus(201);
        response.setBody(body);
        return response;
    }

    /**
     * Records which organizations it was asked for, throws for the failing one, and holds each call
     * until as many as {@code together} counts have arrived.
     */
    private static class CountingFactory extends OpenTelemetryFactory {

        /**
         * Thread-safe because the race in the organization test calls createLogger from two
         * threads at once.
         */
        private final List<String> requested = new CopyOnWriteArrayList<>();
        /**
         * Organization for which createLogger throws; null means none.
         */
        private String failing;
        /**
         * Volatile since it is set on the test thread and read on the async one; null means calls
         * don't wait.
         */
        private volatile CyclicBarrier together;

        CountingFactory(InMemoryLogRecordExporter exporter) {
            super(exporter);
        }

        @Override
        public Logger createLogger(
            String serviceInstanceId,
            String serviceName,
            String serviceNamespace,
            String serviceVersion,
            Map<String, String> attributes
        ) {
            String organizationId = attributes.get("gravitee.org.id");
            // Noted before the failure check, so failed attempts are counted too.
            requested.add(organizationId);
            if (organizationId.equals(failing)) {
                throw new IllegalStateException("no logger for " + organizationId);
            }
            try {
                if (together != null) {
                    // A timeout, an interruption or a broken barrier all surface as an
                    // IllegalStateException from createLogger.
                    together.await(5, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The stub factory builds the logger, so its records reach the test's exporter.
            return super.createLogger(
                serviceInstanceId,
                serviceName,
                serviceNamespace,
                serviceVersion,
                attributes
            );
        }
    }
}
