// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.reporter.api.v4.log;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.v4.common.Message;
import io.gravitee.reporter.api.v4.common.MessageConnectorType;
import io.gravitee.reporter.api.v4.common.MessageOperation;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MessageLog implements Reportable {

    private String organizationId;
    private String environmentId;
    private String apiId;
    private String apiName;
    private String requestId;
    private String clientIdentifier;
    private String correlationId;
    private String parentCorrelationId;
    private String connectorId;
    private MessageOperation operation;
    private MessageConnectorType connectorType;
    private Message message;
    private String traceId;
    private String spanId;
}
