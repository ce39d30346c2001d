package portal.domain.agent;

/**
 * The setup details returned to a newly onboarded instance: its node id and the password of its agent user.
 */
public class AgentOnboardingResponse {

    /**
     * Node id assigned to the new instance, returned together with the agent user's password
     * below.
     */
    private Integer nodeId;
    private String password;

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
