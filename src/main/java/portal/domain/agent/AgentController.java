/*
 * Serves the V0 agent endpoints under /api/nodes and delegates to the shared base with
 * AgentAPIVersion.V0. The controller is registered only when portal.multitenancy.enabled is set to
 * false; if the property is absent, the condition does not match.
 */
package portal.domain.agent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.InvalidInstanceStatusException;

/**
 * The old api controller.
 */
@Deprecated
@RestController
@RequestMapping(value = "/api/nodes", produces = "application/json")
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "false")
public class AgentController extends AbstractAgentController {

    @PostMapping
    public AgentOnboardingResponse onboard(@RequestBody AgentOnboardingRequest instanceRequest,
                                           HttpServletRequest request) {
        // With V0, onboarding fills the container from the host Java fields and fixes the runtime
        // language to JAVA.
        return super.onboard(instanceRequest, request, AgentAPIVersion.V0);
    }

    /**
     * The agent id comes from the path here, so this check rejects any call whose authenticated
     * principal has a different instanceId.
     */
    @PreAuthorize("principal.instanceId.equals(#id)")
    @PutMapping("/{id}/status")
    public AgentStatusResponse status(@PathVariable Integer id, @Valid @RequestBody AgentStatusRequest instanceRequest,
                                      HttpServletRequest request) throws InvalidInstanceStatusException {
        return super.status(instanceRequest, request, id, AgentAPIVersion.V0);
    }
}
