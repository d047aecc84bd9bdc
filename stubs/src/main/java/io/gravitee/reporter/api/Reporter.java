// Stands in for the gateway's class of this name: only what this plug-in calls.
package io.gravitee.reporter.api;

import io.gravitee.common.service.Service;

import java.util.Set;

public interface Reporter extends Service<Reporter> {
    void report(Reportable reportable);

    boolean canHandle(Reportable reportable);

    Set<ReportTarget> supportedTargets();
}
