package portal.domain.instance;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.annotations.UnusedByUI;
import portal.domain.discovery.DiscoverySettings;

/**
 * REST Controller providing access to API data operations on {@link Instance} resources.
 */
@RestController
@RequestMapping(value = "/api/instances", produces = "application/json")
public class InstanceController {
    /** InstanceService, providing business logic and DAO access. */
    @Autowired
    private InstanceService instanceService;

    /**
     * Returns an instance with the given instance ID.
     *
     * @param id The Integer instance ID
     * @return The found Instance
     */
    @UnusedByUI
    @GetMapping(value = "/{id}")
    @PreAuthorize("@instanceAccess.view(principal, #id)")
    public Instance get(@PathVariable Integer id) {

        return instanceService.load(id);
    }

    /**
     * Updates and returns a instance with the updated resource.
     *
     * @param id The Integer instance ID
     * @param request The updated Instance resource
     * @return The updated Instance resource
     */
    @PutMapping("/{id}")
    @PreAuthorize("@instanceAccess.edit(principal, #id, #request.applicationId)")
    public Instance update(
            @PathVariable Integer id, @Valid @RequestBody UpdateInstanceRequest request) {

        // The access expression receives both the instance ID and the application ID from the
        // request body. Spring evaluates it before this method runs.
        return instanceService.updateApplicationAndStatus(id, request);
    }


    /**
     * Retrieve all Instances optionally filtered by the specified criteria.
     *
     * @param filter The filter object used to filter results
     * @return The list of requested Instances
     */
    @GetMapping
    @PostFilter("@instanceAccess.postFilter(principal, filterObject)")
    public List<Instance> getAllByFilter(InstanceFilter filter) {
        // Spring's @PostFilter removes entries from the returned collection in place, after the
        // service has loaded the full list. The service must therefore return a mutable list, or
        // the removal fails with UnsupportedOperationException.
        return instanceService.getAllByFilter(filter);
    }

    /**
     * Delete a list of Instances.
     *
     * @param ids The Instance IDs
     */
    @DeleteMapping
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @PreAuthorize("@instanceAccess.delete(principal, #ids)")
    public void deleteInstances(@RequestParam("ids") List<Integer> ids) {

        instanceService.deleteInstancesByIds(ids);
    }

    /**
     * Delete an instance.
     *
     * @param id The instance ID
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @PreAuthorize("@instanceAccess.delete(principal, #id)")
    public void deleteInstance(@PathVariable Integer id) {

        // A single delete uses the same batch path as a one-element ID list.
        instanceService.deleteInstancesByIds(Collections.singletonList(id));
    }

    /**
     * Updates the discovery settings for a given Instance.
     *
     * @param id The ID of the instance to be updated
     * @param request The new settings for the given Instance
     */
    @PutMapping(value = "/{id}/discovery/settings")
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @PreAuthorize("@instanceAccess.edit(principal, #id, null)")
    public void updateDiscoverySettings(
            @PathVariable Integer id, @Valid @RequestBody DiscoverySettings request) {

        // Passes null as the application ID to the access check, because only discoveryEnabled is
        // taken from the request here.
        instanceService.updateDiscoverySettings(id, request.getDiscoveryEnabled());
    }
}
