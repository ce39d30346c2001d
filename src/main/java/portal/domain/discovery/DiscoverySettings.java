/*
 * Carries the global discovery on/off state between callers and DiscoveryService, with @NotNull
 * marking it as required under bean validation and toString giving a compact form for the debug
 * log.
 */
package portal.domain.discovery;

import jakarta.validation.constraints.NotNull;

public class DiscoverySettings {

    @NotNull
    private DiscoveryEnabled discoveryEnabled;

    public DiscoveryEnabled getDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(final DiscoveryEnabled discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[discoveryEnabled=").append(discoveryEnabled).append("]");
        return sb.toString();
    }
}
