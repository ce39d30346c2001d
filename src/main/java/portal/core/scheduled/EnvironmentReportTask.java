/*
 * Pushes an environment report over websocket at a fixed rate, with the first run one interval
 * after startup, when the push property is "true" and the test profile is inactive. For each
 * tenant in multi-tenant mode, or once otherwise, it loads the report and hands it straight to the
 * websocket service.
 */
package portal.core.scheduled;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import portal.core.websocket.WebsocketService;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.report.ReportService;

@Component
@Profile("!test")
@ConditionalOnProperty(name = "portal.environment.push.enabled", havingValue = "true")
public class EnvironmentReportTask {

    private static final Logger LOG = LoggerFactory.getLogger(EnvironmentReportTask.class);

    @Autowired
    private ReportService reportService;

    @Autowired
    private WebsocketService websocketService;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Scheduled(fixedRateString = "${portal.environment.push.interval}",
            initialDelayString = "${portal.environment.push.interval}")
    public void sendEnvironmentReportTask() {
        if (multiTenancyService.isMultiTenantMode()) {
            multiTenancyService.getAllTenantIds().forEach(tenantId -> {
                multiTenancyService.setTenantByTenantIdStr(Optional.of(tenantId));
                try {
                    sendEnvironmentReport();
                } catch (Exception ex) {
                    LOG.warn("Error generating environment report", ex);
                }
            });
        } else {
            sendEnvironmentReport();
        }
    }

    /**
     * Loads the report under the current tenant context and sends it in one step; nothing is kept
     * between runs.
     */
    private void sendEnvironmentReport() {
        websocketService.sendEnvironmentReport(reportService.loadEnvironmentReport());
    }
}
