package portal.domain.systemsetting;

/**
 * Host and port under which the UI and the agents reach the portal (used to build links in e-mails and webhooks).
 */
public class McAddressSettings {

    private String lbUiHost;
    private Integer lbUiPort;
    private String lbAgentHost;
    private Integer lbAgentPort;

    private McAddressSettings() {}

    public McAddressSettings(String lbUiHost, Integer lbUiPort, String lbAgentHost, Integer lbAgentPort) {
        this.lbUiHost = lbUiHost;
        this.lbUiPort = lbUiPort;
        this.lbAgentHost = lbAgentHost;
        this.lbAgentPort = lbAgentPort;
    }

    public String getLbUiHost() {
        return lbUiHost;
    }

    public Integer getLbUiPort() {
        return lbUiPort;
    }

    public String getLbAgentHost() {
        return lbAgentHost;
    }

    public Integer getLbAgentPort() {
        return lbAgentPort;
    }

    @Override
    public String toString() {
        return "McAddressSettings[lbUiHost=" + lbUiHost + ", lbUiPort=" + lbUiPort
                + ", lbAgentHost=" + lbAgentHost + ", lbAgentPort=" + lbAgentPort + "]";
    }
}
