// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.reporter.api.v4.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Message {

    private String id;
    private String payload;
    private boolean error;
}
