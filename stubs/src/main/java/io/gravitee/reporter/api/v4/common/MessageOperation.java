// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.reporter.api.v4.common;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MessageOperation {
    PUBLISH("publish"),
    SUBSCRIBE("subscribe");

    private final String label;
}
