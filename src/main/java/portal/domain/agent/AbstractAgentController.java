/*
 * Shared request handling for the agent REST endpoints. Versioned subclasses pass in the servlet
 * request and their AgentAPIVersion. This base resolves the caller's IP address and stamps it onto
 * the request body, then hands the body to the onboarding or status service.
 */
package portal.domain.agent;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidInstanceStatusException;
import portal.core.util.IpAddressResolver;
import portal.domain.GroupValidator;

public class AbstractAgentController {
    @Autowired
    private AgentOnboardingService agentOnboardingService;
    @Autowired
    private AgentStatusService agentStatusService;
    @Autowired
    private IpAddressResolver ipAddressResolver;

    protected AgentOnboardingResponse onboard(AgentOnboardingRequest instanceRequest, HttpServletRequest request,
            AgentAPIVersion agentAPIVersion) {
        // Validation runs in two passes: the OnboardAgentValidation group tagged MANDATORY_FIELD
        // first, then a pass with no group tagged FIELD_FORMAT.
        GroupValidator.validateFields(instanceRequest, ErrorCode.MANDATORY_FIELD,
                BaseAgentRequest.OnboardAgentValidation.class);
        GroupValidator.validateFields(instanceRequest, ErrorCode.FIELD_FORMAT);
        // This is set before the service call because onboarding uses the IP address for the
        // platform lookup, and as the name prefix when no FQDN is sent.
        instanceRequest.setIpAddress(ipAddressResolver.resolveIpAddress(request));
        return agentOnboardingService.onboard(instanceRequest, agentAPIVersion);
    }

    protected AgentStatusResponse status(AgentStatusRequest instanceRequest, HttpServletRequest request, int agentId,
            AgentAPIVersion agentAPIVersion) throws InvalidInstanceStatusException {
        instanceRequest.setIpAddress(ipAddressResolver.resolveIpAddress(request));
        return agentStatusService.updateStatus(agentId, instanceRequest, agentAPIVersion);
    }
}
