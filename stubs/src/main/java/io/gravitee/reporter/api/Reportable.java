// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.reporter.api;

public interface Reportable {}
