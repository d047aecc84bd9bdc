// Stands in for the gateway's class of this name: only what this plug-in calls, done through the
// OpenTelemetry SDK.
package io.gravitee.node.opentelemetry;

import io.gravitee.node.api.opentelemetry.Logger;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;
import io.opentelemetry.sdk.resources.Resource;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Makes loggers that send their records to the exporter the gateway gives.
 */
@RequiredArgsConstructor
public class OpenTelemetryFactory {

    private final LogRecordExporter exporter;

    public Logger createLogger(
        String serviceInstanceId,
        String serviceName,
        String serviceNamespace,
        String serviceVersion,
        Map<String, String> attributes
    ) {
        AttributesBuilder resource = Attributes.builder()
            .put("service.instance.id", serviceInstanceId)
            .put("service.name", serviceName)
            .put("service.namespace", serviceNamespace)
            .put("service.version", serviceVersion);
        attributes.forEach(resource::put);
        return new SdkLogger(Resource.create(resource.build()));
    }

    @RequiredArgsConstructor
    private class SdkLogger implements Logger {

        private final Resource resource;
        private SdkLoggerProvider provider;
        private io.opentelemetry.api.logs.Logger logger;

        @Override
        public void start() {
            // Exports each record as it is emitted; the exporter itself is never shut down, since
            // it outlives this logger.
            LogRecordProcessor processor = (context, logRecord) ->
                exporter.export(List.of(logRecord.toLogRecordData()));
            provider = SdkLoggerProvider.builder()
                .setResource(resource)
                .addLogRecordProcessor(processor)
                .build();
            logger = provider.get(OpenTelemetryFactory.class.getName());
        }

        @Override
        public void stop() {
            // Records emitted after this are dropped by the provider.
            provider.close();
        }

        @Override
        public void record(
            io.vertx.core.Context vertxContext,
            String traceId,
            String spanId,
            String body,
            Map<String, Object> attributes
        ) {
            AttributesBuilder typed = Attributes.builder();
            attributes.forEach((key, value) -> {
                if (value instanceof Boolean bool) {
                    typed.put(key, bool);
                } else if (value instanceof Double || value instanceof Float) {
                    typed.put(key, ((Number) value).doubleValue());
                } else if (value instanceof Number number) {
                    typed.put(key, number.longValue());
                } else {
                    typed.put(key, String.valueOf(value));
                }
            });
            Context context = Context.root();
            if (traceId != null && spanId != null) {
                SpanContext spanContext = SpanContext.create(
                    traceId,
                    spanId,
                    TraceFlags.getSampled(),
                    TraceState.getDefault()
                );
                context = context.with(Span.wrap(spanContext));
            }
            logger.logRecordBuilder()
                .setContext(context)
                .setBody(body)
                .setAllAttributes(typed.build())
                .emit();
        }
    }
}
