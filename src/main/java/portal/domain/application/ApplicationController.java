/*
 * Exposes REST endpoints under /api/applications for creating, reading, updating and deleting
 * applications, managing their keys and instances, reading activity reports and discovery results.
 * Each single-application endpoint is guarded by a @PreAuthorize expression on the
 * applicationAccess bean, or on instanceAccess for instance assignment, so the check runs before
 * the service is called. The list endpoint instead loads first, then @PostFilter drops the entries
 * the principal may not see. Work is delegated to ApplicationService, ReportService and
 * DiscoveryService.
 */
package portal.domain.application;

import com.fasterxml.jackson.annotation.JsonView;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.annotations.UnusedByUI;
import portal.domain.CreateEntityResponse;
import portal.domain.Views;
import portal.domain.discovery.DiscoveredEndpoint;
import portal.domain.discovery.DiscoveryService;
import portal.domain.discovery.DiscoverySettings;
import portal.domain.report.ActivityReport;
import portal.domain.report.ActivityReportFilter;
import portal.domain.report.ReportService;

@RestController
@RequestMapping(value = "/api/applications", produces = MediaType.APPLICATION_JSON_VALUE)
public class ApplicationController {

    @Autowired
    private ApplicationService applicationService;

    @Autowired
    private ReportService reportService;

    @Autowired
    private DiscoveryService discoveryService;

    /**
     * Validates the request body, checks create permission against it, and answers 201 with the
     * CreateEntityResponse from the service.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("@applicationAccess.create(principal, #request)")
    public CreateEntityResponse<Integer> create(@Valid @RequestBody ApplicationRequest request) {
        return applicationService.create(request);
    }

    @UnusedByUI
    @GetMapping(value = "/{id}")
    @PreAuthorize("@applicationAccess.view(principal, #id)")
    public Application get(@PathVariable Integer id) {
        return applicationService.load(id);
    }

    /**
     * The access check receives the request body as well as the id, unlike the plain edit check
     * used by the other write endpoints.
     */
    @PutMapping(value = "/{id}")
    @PreAuthorize("@applicationAccess.editWithPolicy(principal, #id, #request)")
    public Application update(@PathVariable Integer id, @Valid @RequestBody ApplicationRequest request) {
        return applicationService.update(id, request);
    }

    /**
     * Reading the key requires only view permission on the application.
     */
    @GetMapping(value = "/{id}/application-key")
    @PreAuthorize("@applicationAccess.view(principal, #id)")
    public ApplicationKey getApplicationKey(@PathVariable Integer id) {
        return applicationService.getApplicationKey(id);
    }

    /**
     * The body's ApplicationKey is handed to the service as is, and the service's result is
     * returned.
     */
    @PutMapping(value = "/{id}/application-key/enable")
    @PreAuthorize("@applicationAccess.edit(principal, #id)")
    public ApplicationKey enable(@PathVariable Integer id,
                                 @RequestBody ApplicationKey applicationKey) {
        return applicationService.updateApplicationKey(id, applicationKey);
    }

    /**
     * Takes no body; the service produces the new key and returns it.
     */
    @PutMapping(value = "/{id}/application-key")
    @PreAuthorize("@applicationAccess.edit(principal, #id)")
    public ApplicationKey regenerateApplicationKey(@PathVariable Integer id) {
        return applicationService.regenerateApplicationKey(id);
    }

    @GetMapping
    @JsonView(Views.Restricted.class)
    @PostFilter("@applicationAccess.postFilter(principal, filterObject)")
    public List<Application> loadAll() {
        return applicationService.loadAll(new ApplicationFilter());
    }

    /**
     * Answers 204 with no body.
     */
    @DeleteMapping(value = "/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("@applicationAccess.delete(principal, #id)")
    public void delete(@PathVariable Integer id) {
        applicationService.delete(id);
    }

    /**
     * Permission here comes from instanceAccess.updateAgentsApplication, which is given both the
     * application id and the request.
     */
    @PutMapping(value = "/{id}/instances")
    @PreAuthorize("@instanceAccess.updateAgentsApplication(principal, #id, #request)")
    public void updateInstances(@PathVariable Integer id, @Valid @RequestBody AssignInstancesRequest request) {
        applicationService.updateInstances(id, request);
    }

    /**
     * The filter is bound from query parameters. The path id then overwrites any applicationId
     * parameter, so the report is always scoped to this application.
     */
    @GetMapping(value = "/{id}/activity")
    @PreAuthorize("@applicationAccess.view(principal, #id)")
    public ActivityReport getApplicationActivity(@PathVariable Integer id, ActivityReportFilter filter, Pageable pageable) {
        filter.setApplicationId(id);
        return reportService.getActivityReport(filter, pageable);
    }

    /**
     * Only the discoveryEnabled value from the validated body is passed to the service. The
     * response is 204.
     */
    @PutMapping(value = "/{id}/discovery/settings")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("@applicationAccess.edit(principal, #id)")
    public void updateDiscoverySettings(@PathVariable Integer id, @Valid @RequestBody DiscoverySettings request) {
        applicationService.updateDiscoverySettings(id, request.getDiscoveryEnabled());
    }

    /**
     * Any IOException from the discovery service propagates to the caller.
     */
    @GetMapping(value = "/{id}/discovery/endpoints")
    @PreAuthorize("@applicationAccess.view(principal, #id)")
    public List<DiscoveredEndpoint> getApplicationDiscoveryEndpoints(@PathVariable Integer id) throws IOException {
        return discoveryService.getUniqueEndpointsByApplicationId(id);
    }
}
