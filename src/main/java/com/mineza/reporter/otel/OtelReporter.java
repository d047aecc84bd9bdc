package com.mineza.reporter.otel;

import com.mineza.reporter.otel.configuration.OtelReporterConfiguration;

import io.gravitee.common.service.AbstractService;
import io.gravitee.common.util.Version;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.opentelemetry.Logger;
import io.gravitee.node.opentelemetry.OpenTelemetryFactory;
import io.gravitee.reporter.api.ReportTarget;
import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.api.common.Request;
import io.gravitee.reporter.api.common.Response;
import io.gravitee.reporter.api.v4.common.Message;
import io.gravitee.reporter.api.v4.log.Log;
import io.gravitee.reporter.api.v4.log.MessageLog;
import io.vertx.core.Context;
import io.vertx.core.Vertx;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * A Gravitee {@link Reporter} implementation that forwards connection logs to the OpenTelemetry
 * log pipeline, enabling correlation with distributed HTTP traces.
 *
 * <p>Each {@link Log} record is mapped to up to four OTel log records
 * (one per request/response direction present in the log entry):
 * <ul>
 *   <li>{@code entrypoint-request} – incoming request from the client</li>
 *   <li>{@code endpoint-request}   – outgoing request to the backend</li>
 *   <li>{@code endpoint-response}  – response received from the backend</li>
 *   <li>{@code entrypoint-response} – response sent back to the client</li>
 * </ul>
 *
 * <p>Each sub-entry carries its own trace ID and span ID, so that log messages appear
 * inline in distributed traces. Records are skipped if the trace ID of the first request
 * is unavailable.
 *
 * <p>Log records carry Gravitee-specific metadata as attributes, plus the HTTP method and
 * URL for request sub-entries and the HTTP status code for response sub-entries.
 *
 * <p>This reporter only handles {@link Log} and {@link MessageLog} reportables and ignores
 * all others.
 *
 * @see com.mineza.reporter.otel.configuration.OtelReporterConfiguration
 */
@Slf4j
@RequiredArgsConstructor
public class OtelReporter extends AbstractService<Reporter> implements Reporter {

    /**
     * Only the TRACING target is declared.
     */
    private static final Set<ReportTarget> SUPPORTED_TARGETS = EnumSet.of(ReportTarget.TRACING);

    // ── Gravitee-specific attribute keys ──
    static final String ATTR_GRAVITEE_ORG_ID = "gravitee.org.id";
    static final String ATTR_GRAVITEE_ENV_ID = "gravitee.env.id";
    static final String ATTR_API_ID = "gravitee.api.id";
    static final String ATTR_API_NAME = "gravitee.api.name";
    static final String ATTR_REQUEST_ID = "gravitee.request.id";
    static final String ATTR_CLIENT_IDENTIFIER = "gravitee.client.identifier";

    // ── HTTP attribute keys ──
    static final String ATTR_HTTP_METHOD = "http.request.method";
    static final String ATTR_HTTP_URL = "http.url";
    static final String ATTR_HTTP_RESPONSE_STATUS = "http.response.status_code";

    // ── Gravitee-specific non-HTTP attribute keys ────────────────────────────────
    static final String ATTR_LOG_TYPE = "gravitee.log.type";
    // MessageLog attributes
    static final String ATTR_CORRELATION_ID = "gravitee.correlation.id";
    static final String ATTR_PARENT_CORRELATION_ID = "gravitee.parent.correlation.id";
    static final String ATTR_MESSAGE_OPERATION = "gravitee.message.operation";
    static final String ATTR_CONNECTOR_TYPE = "gravitee.connector.type";
    static final String ATTR_CONNECTOR_ID = "gravitee.connector.id";
    static final String ATTR_MESSAGE_ID = "gravitee.message.id";
    static final String ATTR_MESSAGE_ERROR = "gravitee.message.error";

    // The *-request and *-response sub-types describe the HTTP direction of each sub-entry.

    /** {@code gravitee.log.type} value for the initial incoming request sub-entry. */
    static final String LOG_ENTRYPOINT_REQUEST = "entrypoint-request";
    /** {@code gravitee.log.type} value for the outgoing request to the backend sub-entry. */
    static final String LOG_ENDPOINT_REQUEST = "endpoint-request";
    /** {@code gravitee.log.type} value for the response received from the backend sub-entry. */
    static final String LOG_ENDPOINT_RESPONSE = "endpoint-response";
    /** {@code gravitee.log.type} value for the final response sent to the client sub-entry. */
    static final String LOG_ENTRYPOINT_RESPONSE = "entrypoint-response";

    /** {@code gravitee.log.type} value for a V4 message-level log entry. */
    static final String LOG_MESSAGE = "message";

    private final Node node;
    private final OpenTelemetryFactory openTelemetryFactory;
    private final OtelReporterConfiguration configuration;

    /**
     * Concurrent because report may run on several threads. The key is the organization id and the
     * value is that organization's started logger.
     */
    private final ConcurrentMap<String, Logger> loggersByOrg = new ConcurrentHashMap<>();
    /**
     * Organizations whose logger creation threw. Holds no null or blank ids.
     */
    private final Set<String> failedOrgs = ConcurrentHashMap.newKeySet();

    private volatile boolean started;

    @Override
    protected void doStart() throws Exception {
        // When disabled, super.doStart is skipped and started stays false, so report never records
        // anything.
        if (!configuration.isEnabled()) {
            return;
        }
        super.doStart();
        log.info("Starting OTel Reporter...");
        started = true;
    }

    @Override
    protected void doStop() throws Exception {
        // Mirrors doStart: when disabled nothing was started, so there is nothing to stop.
        if (!configuration.isEnabled()) {
            return;
        }
        super.doStop();
        log.info("Stopping OTel Reporter...");
        // Cleared before the loggers are stopped so that reports arriving afterwards return at the
        // started check instead of reaching a logger being stopped.
        started = false;
        for (Map.Entry<String, Logger> entry : loggersByOrg.entrySet()) {
            try {
                entry.getValue().stop();
            } catch (Exception e) {
                log.warn("Error stopping OTel Logger for organization {}", entry.getKey(), e);
            }
        }
        // Both maps are emptied after stopping, so a later start creates fresh loggers and retries
        // organizations that failed before.
        loggersByOrg.clear();
        failedOrgs.clear();
    }

    @Override
    public boolean canHandle(final Reportable reportable) {
        // Returns false when disabled, so no reportable is handled in that state.
        return configuration.isEnabled() && (reportable instanceof Log || reportable instanceof MessageLog);
    }

    @Override
    public Set<ReportTarget> supportedTargets() {
        return SUPPORTED_TARGETS;
    }

    @Override
    public void report(final Reportable reportable) {
        // Checked first, so nothing is recorded before start, after stop, or at all when the
        // reporter is disabled, because doStart then returns before setting the flag.
        if (!started) {
            return;
        }
        if (reportable instanceof Log apiLog) {
            Logger logger = getOrCreateLogger(apiLog.getOrganizationId());
            if (logger != null) {
                reportLog(logger, apiLog);
            }
        } else if (reportable instanceof MessageLog messageLog) {
            Logger logger = getOrCreateLogger(messageLog.getOrganizationId());
            if (logger != null) {
                reportMessageLog(logger, messageLog);
            }
        }
    }

    /**
     * Returns the per-organization {@link Logger} for {@code organizationId}, creating it
     * from {@link OpenTelemetryFactory} on the first call for that organization.
     *
     * <p>On failure the organization is recorded in {@link #failedOrgs} so that subsequent
     * log entries for the same organization are dropped without retrying. The set is cleared
     * when this reporter is stopped.</p>
     *
     * @param organizationId the gravitee organization identifier; a {@code null} or blank value
     *                       drops the record
     * @return the logger, or {@code null} if no logger is available for this organization
     */
    private Logger getOrCreateLogger(String organizationId) {
        // Blank ids are neither cached nor marked failed, so this warning repeats for every such
        // record.
        if (organizationId == null || organizationId.isBlank()) {
            log.warn("Cannot initialise OTel Logger: reportable has no organizationId — dropping log record");
            return null;
        }
        Logger existing = loggersByOrg.get(organizationId);
        if (existing != null) {
            return existing;
        }
        // A failed organization is never retried while running; only doStop clears this set.
        if (failedOrgs.contains(organizationId)) {
            return null;
        }
        try {
            // The organization id is passed as an attribute, so each organization gets its own
            // logger whose records carry that id.
            Logger created = openTelemetryFactory.createLogger(
                node.id(),
                node.application(),
                "GATEWAY",
                Version.RUNTIME_VERSION.MAJOR_VERSION,
                Map.of(ATTR_GRAVITEE_ORG_ID, organizationId)
            );
            // Started before being put in the map, so any logger handed out from the map is
            // already started. If start throws, the logger is never cached and the organization is
            // marked failed.
            created.start();
            // Another thread may have cached a logger for this organization meanwhile: that one is
            // kept, and this one is stopped so that no started logger is left out of the map.
            Logger cached = loggersByOrg.putIfAbsent(organizationId, created);
            if (cached != null) {
                created.stop();
                return cached;
            }
            return created;
        } catch (Exception e) {
            log.warn(
                "Failed to initialise OTel Logger for organization {} — dropping all log records for this org until reporter restart",
                organizationId,
                e
            );
            failedOrgs.add(organizationId);
            return null;
        }
    }

    /**
     * Emits up to four OTel log records for the given {@link Log} entry, one per
     * sub-entry present (entrypoint-request, endpoint-request, endpoint-response,
     * entrypoint-response).
     *
     * <p>Each record uses the trace ID and span ID of its own sub-entry, so log lines
     * appear inline within distributed traces. Logs are skipped if the trace ID of the
     * first request is missing.
     *
     * <p>Each record carries the request/response body together with Gravitee-specific
     * metadata and the HTTP method and URL or the HTTP status code.
     *
     * @param logger the gravitee node OTel logger scoped to the log entry's organization
     * @param apiLog the log entry to map and emit
     */
    private void reportLog(Logger logger, Log apiLog) {
        // Skip logs with no trace context — without a trace ID there is no link to a span
        Request entrypointRequest = apiLog.getEntrypointRequest();
        // The skip check tests only this request: the entrypoint request if present, otherwise the
        // endpoint request. Once it passes, every other sub-entry is recorded with its own trace
        // and span IDs, which this check does not inspect.
        Request firstRequest =
            entrypointRequest != null ? entrypointRequest : apiLog.getEndpointRequest();
        if (
            firstRequest == null ||
            firstRequest.getTraceId() == null ||
            firstRequest.getTraceId().isEmpty()
        ) {
            return;
        }

        // Vertx.currentContext() is null when called off a Vert.x thread; the value is passed to
        // the logger as is.
        Context ctx = Vertx.currentContext();

        // Sub-entries are recorded in request-to-response order: entrypoint request, endpoint
        // request, endpoint response, entrypoint response. Any missing one is skipped.
        if (entrypointRequest != null) {
            logger.record(
                ctx,
                entrypointRequest.getTraceId(),
                entrypointRequest.getSpanId(),
                bodyOf(entrypointRequest.getBody()),
                buildRequestAttributes(apiLog, entrypointRequest, LOG_ENTRYPOINT_REQUEST)
            );
        }

        Request endpointRequest = apiLog.getEndpointRequest();
        if (endpointRequest != null) {
            logger.record(
                ctx,
                endpointRequest.getTraceId(),
                endpointRequest.getSpanId(),
                bodyOf(endpointRequest.getBody()),
                buildRequestAttributes(apiLog, endpointRequest, LOG_ENDPOINT_REQUEST)
            );
        }

        Response endpointResponse = apiLog.getEndpointResponse();
        if (endpointResponse != null) {
            logger.record(
                ctx,
                endpointResponse.getTraceId(),
                endpointResponse.getSpanId(),
                bodyOf(endpointResponse.getBody()),
                buildResponseAttributes(apiLog, endpointResponse, LOG_ENDPOINT_RESPONSE)
            );
        }

        Response entrypointResponse = apiLog.getEntrypointResponse();
        if (entrypointResponse != null) {
            logger.record(
                ctx,
                entrypointResponse.getTraceId(),
                entrypointResponse.getSpanId(),
                bodyOf(entrypointResponse.getBody()),
                buildResponseAttributes(apiLog, entrypointResponse, LOG_ENTRYPOINT_RESPONSE)
            );
        }
    }

    /**
     * Emits a single OTel log record for the given V4 {@link MessageLog} entry.
     *
     * <p>Messaging-specific attributes are kept as Gravitee-specific keys
     * ({@code gravitee.message.*}). Record body and any trace context supplied by the
     * gateway are passed straight through to the OTel logger.
     *
     * @param logger the gravitee node OTel logger scoped to the message-log entry's organization
     * @param messageLog the V4 message log entry to emit
     */
    private void reportMessageLog(Logger logger, MessageLog messageLog) {
        // Unlike Log, a MessageLog is recorded without a trace-ID check and without
        // gravitee.log.type. Its trace and span IDs are passed through even if null.
        HashMap<String, Object> attributes = new HashMap<>();

        putIfNotNull(attributes, ATTR_GRAVITEE_ENV_ID, messageLog.getEnvironmentId());
        putIfNotNull(attributes, ATTR_API_ID, messageLog.getApiId());
        putIfNotNull(attributes, ATTR_API_NAME, messageLog.getApiName());
        putIfNotNull(attributes, ATTR_REQUEST_ID, messageLog.getRequestId());
        putIfNotNull(attributes, ATTR_CLIENT_IDENTIFIER, messageLog.getClientIdentifier());
        putIfNotNull(attributes, ATTR_CORRELATION_ID, messageLog.getCorrelationId());
        putIfNotNull(attributes, ATTR_PARENT_CORRELATION_ID, messageLog.getParentCorrelationId());
        putIfNotNull(attributes, ATTR_CONNECTOR_ID, messageLog.getConnectorId());

        if (messageLog.getOperation() != null) {
            // The operation and connector type are stored by their labels, not their enum names.
            attributes.put(ATTR_MESSAGE_OPERATION, messageLog.getOperation().getLabel());
        }
        if (messageLog.getConnectorType() != null) {
            attributes.put(ATTR_CONNECTOR_TYPE, messageLog.getConnectorType().getLabel());
        }

        String payload = null;
        Message message = messageLog.getMessage();
        if (message != null) {
            payload = message.getPayload();
            putIfNotNull(attributes, ATTR_MESSAGE_ID, message.getId());
            // Added whenever a message is present, so false is recorded explicitly. With no
            // message, neither the error flag nor the message id is set, and the body is empty.
            attributes.put(ATTR_MESSAGE_ERROR, message.isError());
        }

        logger.record(
            Vertx.currentContext(),
            messageLog.getTraceId(),
            messageLog.getSpanId(),
            bodyOf(payload),
            attributes
        );
    }

    /**
     * Builds the attribute map for a request sub-entry.
     *
     * <p>Populates: log type (Gravitee-specific), common Gravitee metadata,
     * HTTP request method ({@code http.request.method}) and request URI
     * ({@code http.url}).
     *
     * @param apiLog    the enclosing log entry providing Gravitee-specific metadata
     * @param request   the request sub-entry
     * @param logType   one of the {@code LOG_*} constants identifying the direction
     * @return a mutable attribute map ready for use in a log record
     */
    private Map<String, Object> buildRequestAttributes(
        Log apiLog,
        Request request,
        String logType
    ) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put(ATTR_LOG_TYPE, logType);
        putCommonLogAttributes(attributes, apiLog);
        if (request.getMethod() != null) {
            // Stored as the enum constant name, e.g. GET.
            attributes.put(ATTR_HTTP_METHOD, request.getMethod().name());
        }
        putIfNotNull(attributes, ATTR_HTTP_URL, request.getUri());
        return attributes;
    }

    /**
     * Builds the attribute map for a response sub-entry.
     *
     * <p>Populates: log type (Gravitee-specific), common Gravitee metadata, and the
     * HTTP response status code ({@code http.response.status_code}).
     *
     * @param apiLog     the enclosing log entry providing Gravitee-specific metadata
     * @param response   the response sub-entry
     * @param logType    one of the {@code LOG_*} constants identifying the direction
     * @return a mutable attribute map ready for use in a log record
     */
    private Map<String, Object> buildResponseAttributes(
        Log apiLog,
        Response response,
        String logType
    ) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put(ATTR_LOG_TYPE, logType);
        putCommonLogAttributes(attributes, apiLog);
        // Added unconditionally, so every response sub-entry carries a status value.
        attributes.put(ATTR_HTTP_RESPONSE_STATUS, response.getStatus());
        return attributes;
    }

    /**
     * Adds Gravitee-specific attributes that are common to all log sub-entries.
     * {@code apiLog} is non-null at every call site (Log is bound by {@link #reportLog}).
     */
    private void putCommonLogAttributes(Map<String, Object> attributes, Log apiLog) {
        putIfNotNull(attributes, ATTR_GRAVITEE_ENV_ID, apiLog.getEnvironmentId());
        putIfNotNull(attributes, ATTR_API_ID, apiLog.getApiId());
        putIfNotNull(attributes, ATTR_API_NAME, apiLog.getApiName());
        putIfNotNull(attributes, ATTR_REQUEST_ID, apiLog.getRequestId());
        putIfNotNull(attributes, ATTR_CLIENT_IDENTIFIER, apiLog.getClientIdentifier());
    }

    /**
     * Null becomes an empty string, so every record gets a non-null body. Example: a request
     * without a body yields "".
     */
    private static String bodyOf(String body) {
        return body != null ? body : "";
    }

    /**
     * Null values are omitted rather than stored, so absent metadata produces no attribute key
     * instead of a null-valued one.
     */
    private void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
