// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.reporter.api.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Response {

    private String traceId;
    private String spanId;
    private int status;
    private String body;
}
