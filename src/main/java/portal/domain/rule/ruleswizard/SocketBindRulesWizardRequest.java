/*
 * Turns a socket bind form into an ArmrSocket rule and back, covering a client side and a server
 * side that are each switched on by their own flag. buildRule combines the default action, a bind
 * operation and the inherited API filter. createSocketOperation normalizes each enabled side's
 * port pair in its fields, then adds one network address per enabled side, so the operation holds
 * zero, one or two addresses. populateFromArmrRule fills only the sides that the stored operation
 * reports.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.constants.ArmrSocketConstants;
import armrlang.api.socket.ArmrSocket;
import armrlang.api.socket.ArmrSocketOperation;
import armrlang.api.socket.ArmrSocketType;
import armrlang.java.builder.ArmrAddressBuilder;
import armrlang.java.builder.ArmrSocketBuilder;
import armrlang.java.builder.ArmrSocketOperationBuilder;

import org.apache.commons.lang3.StringUtils;

import static armrlang.api.constants.ArmrSocketConstants.IPV4_WILDCARD;
import static armrlang.java.ArmrPrimitives.newArmrInteger;
import static armrlang.java.ArmrPrimitives.newArmrString;
import static armrlang.java.ArmrPrimitives.toJavaBoolean;
import static armrlang.java.ArmrPrimitives.toJavaInt;

/**
 * Builds and parses a socket bind rule from the rules wizard.
 * An empty host uses the IPv4 wildcard for the client or server address.
 */
public class SocketBindRulesWizardRequest extends BaseRulesWizardRequest<ArmrSocket> {

    /**
     * When false, buildRule skips the client fields and populateFromArmrRule leaves them
     * untouched.
     */
    private boolean onClientBind;
    private String clientHost;
    private int clientFromPort;
    private int clientToPort;

    /**
     * Plays the same role as onClientBind for the server fields.
     */
    private boolean onServerBind;
    private String serverHost;
    private int serverFromPort;
    private int serverToPort;

    public SocketBindRulesWizardRequest() {
        super(RulesWizardType.SOCKET_BIND);
    }

    @Override
    public ArmrSocket buildRule(String modName) {
        return new ArmrSocketBuilder()
                .addRuleName(newArmrString(getName()))
                .addAction(createDefaultArmrAction())
                .addSocketOperation(createSocketOperation())
                .addApiFilter(createArmrApiFilter())
                .createArmrRule(newArmrString(modName));
    }

    /**
     * Normalization runs before any address is added, because the ranged branches below read the
     * adjusted to-ports.
     */
    private ArmrSocketOperation createSocketOperation() {
        // Handle default values cases or incorrect value entered.
        if (onClientBind) {
            if (this.clientFromPort == ANY_PORT) { // no port bound to
                // For example, clientFromPort ANY_PORT with clientToPort 5000 ends as ANY_PORT to
                // ANY_PORT.
                this.clientToPort = ANY_PORT;
            } else if (this.clientToPort == ANY_PORT) { // only set one port
                // For example, clientFromPort 4000 with clientToPort ANY_PORT ends as 4000 to
                // 4000; other pairs are kept as entered.
                this.clientToPort = this.clientFromPort;
            }
        }
        // Handle default value cases or incorrect value entered.
        if (onServerBind) {
            if (this.serverFromPort == ANY_PORT) { // no port bound to
                // The same rules as on the client side, applied only when onServerBind is set.
                this.serverToPort = ANY_PORT;
            } else if (this.serverToPort == ANY_PORT) { // only set one port
                this.serverToPort = this.serverFromPort;
            }
        }

        // With both flags false, the operation holds only the bind name and no address.
        final ArmrSocketOperationBuilder builder = new ArmrSocketOperationBuilder().addOperationName(ArmrSocketConstants.BIND_KEY);

        if (onClientBind) {
            // No host/CIDR/address provided == All.
            if (StringUtils.isEmpty(this.clientHost)) {
                // The wildcard form omits the ports, so clientFromPort and clientToPort have no
                // effect when clientHost is empty.
                builder.addNetworkAddress(
                        ArmrSocketType.CLIENT,
                        new ArmrAddressBuilder().addAddress(IPV4_WILDCARD).createArmrObject()
                );
            } else {
                builder.addNetworkAddress(
                        ArmrSocketType.CLIENT,
                        new ArmrAddressBuilder().addAddress(newArmrString(this.clientHost)).createArmrObject(),
                        newArmrInteger(this.clientFromPort),
                        newArmrInteger(this.clientToPort)
                );
            }
        }
        if (onServerBind) {
            // No host/CIDR/address provided == All.
            if (StringUtils.isEmpty(this.serverHost)) {
                // As on the client side, an empty serverHost drops the server port range from the
                // rule.
                builder.addNetworkAddress(
                        ArmrSocketType.SERVER,
                        new ArmrAddressBuilder().addAddress(IPV4_WILDCARD).createArmrObject()
                );
            } else {
                builder.addNetworkAddress(
                        ArmrSocketType.SERVER,
                        new ArmrAddressBuilder().addAddress(newArmrString(this.serverHost)).createArmrObject(),
                        newArmrInteger(this.serverFromPort),
                        newArmrInteger(this.serverToPort)
                );
            }
        }

        return builder.createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(ArmrSocket rule) {
        // The flags are only ever set to true here; a request loaded with a rule that has one side
        // keeps the other side's flag and fields from before.
        if (toJavaBoolean(rule.getSocketOperation().onClientSocket())) {
            this.onClientBind = true;

            // The client host and ports are read with the CLIENT socket type, the same type
            // buildRule writes them under.
            this.clientHost = addressToString(rule.getSocketOperation().getTargetAddress(ArmrSocketType.CLIENT));
            this.clientFromPort = toJavaInt(rule.getSocketOperation().getTargetFromPort(ArmrSocketType.CLIENT));
            this.clientToPort = toJavaInt(rule.getSocketOperation().getTargetToPort(ArmrSocketType.CLIENT));
        }
        if (toJavaBoolean(rule.getSocketOperation().onServerSocket())) {
            this.onServerBind = true;

            this.serverHost = addressToString(rule.getSocketOperation().getTargetAddress(ArmrSocketType.SERVER));
            this.serverFromPort = toJavaInt(rule.getSocketOperation().getTargetFromPort(ArmrSocketType.SERVER));
            this.serverToPort = toJavaInt(rule.getSocketOperation().getTargetToPort(ArmrSocketType.SERVER));
        }
    }

    public boolean isOnClientBind() {
        return this.onClientBind;
    }

    public void setOnClientBind(boolean onClientBind) {
        this.onClientBind = onClientBind;
    }

    public String getClientHost() {
        return this.clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public int getClientFromPort() {
        return this.clientFromPort;
    }

    public void setClientFromPort(int clientFromPort) {
        this.clientFromPort = clientFromPort;
    }

    public int getClientToPort() {
        return this.clientToPort;
    }

    public void setClientToPort(int clientToPort) {
        this.clientToPort = clientToPort;
    }

    public boolean isOnServerBind() {
        return this.onServerBind;
    }

    public void setOnServerBind(boolean onServerBind) {
        this.onServerBind = onServerBind;
    }

    public String getServerHost() {
        return this.serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerFromPort() {
        return this.serverFromPort;
    }

    public void setServerFromPort(int serverFromPort) {
        this.serverFromPort = serverFromPort;
    }

    public int getServerToPort() {
        return this.serverToPort;
    }

    public void setServerToPort(int serverToPort) {
        this.serverToPort = serverToPort;
    }
}
