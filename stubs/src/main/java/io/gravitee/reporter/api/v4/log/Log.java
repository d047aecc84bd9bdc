// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.reporter.api.v4.log;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.common.Request;
import io.gravitee.reporter.api.common.Response;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Log implements Reportable {

    private String organizationId;
    private String environmentId;
    private String apiId;
    private String apiName;
    private String requestId;
    private String clientIdentifier;
    private Request entrypointRequest;
    private Request endpointRequest;
    private Response endpointResponse;
    private Response entrypointResponse;
}
