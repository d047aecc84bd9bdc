/*
 * Holds the reporter's on/off switch, read from reporters.otel.enabled and false when that
 * property is unset.
 */
package com.mineza.reporter.otel.configuration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;

@Getter
@Setter
public class OtelReporterConfiguration {

    @Value("${reporters.otel.enabled:false}")
    private boolean enabled;
}
