package portal.domain.agent;

/**
 * Onboarding request sent from the instance with information about the host platform and the process itself.
 */
public class AgentOnboardingRequest extends BaseAgentRequest {

    /**
     * Application key. A null key skips assignment; a key matching an application with its key
     * enabled auto-assigns the new instance.
     */
    private String controllerKey;

    public String getControllerKey() {
        return controllerKey;
    }

    public void setControllerKey(String controllerKey) {
        this.controllerKey = controllerKey;
    }
}
