/*
 * REST endpoints under /api/discovery that return JSON. Each one passes its input straight to
 * DiscoveryService: a paged endpoint search, the list of unique endpoints, reading and replacing
 * discovery settings, and switching discovery per application. IOException from the service
 * propagates out of the search and list endpoints.
 */
package portal.domain.discovery;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.annotations.UnusedByUI;

@RestController
@RequestMapping(value = "/api/discovery", produces = "application/json")
public class DiscoveryController {

    @Autowired
    private DiscoveryService discoveryService;
    
	/**
	 * The filter and Pageable are bound from request parameters, since neither carries a body
	 * annotation.
	 */
	@UnusedByUI(reason="search is done in UI")
	@GetMapping("/endpoints/search")
	public Page<DiscoveredEndpoint> search(final DiscoveryFilter filter, final Pageable pageable)
			throws IOException {
		return discoveryService.search(filter, pageable);
	}

    @GetMapping(value = "/endpoints")
    public List<DiscoveredEndpoint> getAllUniqueEndpoints() throws IOException {
        return discoveryService.getAllUniqueEndpoints();
    }

    @GetMapping(value = "/settings")
	public DiscoverySettings getSettings() {
		return discoveryService.getSettings();
	}
	
    @PutMapping(value = "/settings")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateSettings(@Valid @RequestBody DiscoverySettings discoverySettings) {
    	discoveryService.updateSettings(discoverySettings);
    }
    	
    /**
     * The call reaches the service only if the applicationAccess bean's
     * updateApplicationsDiscovery check returns true for the current principal and this request.
     */
    @PutMapping(value = "/applications")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("@applicationAccess.updateApplicationsDiscovery(principal, #discoveryApplicationsRequest)")
    public void updateApplications(@Valid @RequestBody DiscoveryApplicationSettings discoveryApplicationsRequest) {
    	discoveryService.updateApplications(discoveryApplicationsRequest);
    }

}
