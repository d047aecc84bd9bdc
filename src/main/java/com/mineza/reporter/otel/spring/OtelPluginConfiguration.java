/*
 * Exposes the reporter configuration as a Spring bean, so Spring fills its enabled flag from the
 * properties after creating it.
 */
package com.mineza.reporter.otel.spring;

import com.mineza.reporter.otel.configuration.OtelReporterConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OtelPluginConfiguration {

    @Bean
    public OtelReporterConfiguration otelReporterConfiguration() {
        return new OtelReporterConfiguration();
    }
}
