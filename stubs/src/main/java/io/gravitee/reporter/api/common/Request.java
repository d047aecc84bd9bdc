// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.reporter.api.common;

import io.gravitee.common.http.HttpMethod;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Request {

    private String traceId;
    private String spanId;
    private HttpMethod method;
    private String uri;
    private String body;
}
