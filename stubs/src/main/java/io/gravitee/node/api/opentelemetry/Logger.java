// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.node.api.opentelemetry;

import io.vertx.core.Context;

import java.util.Map;

public interface Logger {
    void start();

    void stop();

    void record(Context context, String traceId, String spanId, String body, Map<String, Object> attributes);
}
