/*
 * Turns a socket connect form into an ArmrSocket rule and back. buildRule combines the default
 * action, a connect operation on the client-side address, the inherited data inputs and the API
 * filter. createSocketOperation normalizes the port pair in place before using it, and
 * populateFromArmrRule reads the host and ports from the CLIENT side, where they were written.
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
import static armrlang.java.ArmrPrimitives.toJavaInt;

/**
 * Builds and parses a socket connect rule from the rules wizard.
 * An empty host uses the IPv4 wildcard for the address.
 */
public class SocketConnectRulesWizardRequest extends BaseRulesWizardRequest<ArmrSocket> {

    /**
     * Empty or null selects the IPv4 wildcard, and in that case the ports below are not written to
     * the rule.
     */
    private String host;
    private int fromPort;
    private int toPort;

    public SocketConnectRulesWizardRequest() {
        super(RulesWizardType.SOCKET_CONNECT);
    }

    @Override
    public ArmrSocket buildRule(String modName) {
        // Unlike the accept and bind rules, connect rules also carry data inputs.
        return new ArmrSocketBuilder()
                .addRuleName(newArmrString(getName()))
                .addAction(createDefaultArmrAction())
                .addSocketOperation(createSocketOperation())
                .addDataInputs(createDataInputs())
                .addApiFilter(createArmrApiFilter())
                .createArmrRule(newArmrString(modName));
    }

    private ArmrSocketOperation createSocketOperation() {
        // Handle default value cases or incorrect value entered.
        if (this.fromPort == ANY_PORT) { // no port bound to
            // For example, fromPort ANY_PORT with toPort 443 becomes ANY_PORT to ANY_PORT.
            this.toPort = ANY_PORT;
        } else if (this.toPort == ANY_PORT) { // only set one port
            // For example, fromPort 443 with toPort ANY_PORT becomes the single port 443 to 443;
            // other pairs pass unchanged.
            this.toPort = this.fromPort;
        }

        final ArmrSocketOperationBuilder builder = new ArmrSocketOperationBuilder().addOperationName(ArmrSocketConstants.CONNECT_KEY);
        // No host/CIDR/address provided == All.
        if (StringUtils.isEmpty(this.host)) {
            // The normalized ports stay in the fields even though this branch does not put them in
            // the rule.
            builder.addNetworkAddress(
                    ArmrSocketType.CLIENT,
                    new ArmrAddressBuilder().addAddress(IPV4_WILDCARD).createArmrObject()
            );
        } else {
            builder.addNetworkAddress(
                    ArmrSocketType.CLIENT,
                    new ArmrAddressBuilder().addAddress(newArmrString(this.host)).createArmrObject(),
                    newArmrInteger(this.fromPort),
                    newArmrInteger(this.toPort)
            );
        }

        return builder.createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(ArmrSocket rule) {
        this.host = addressToString(rule.getSocketOperation().getTargetAddress(ArmrSocketType.CLIENT));
        this.fromPort = toJavaInt(rule.getSocketOperation().getTargetFromPort(ArmrSocketType.CLIENT));
        this.toPort = toJavaInt(rule.getSocketOperation().getTargetToPort(ArmrSocketType.CLIENT));
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getFromPort() {
        return this.fromPort;
    }

    public void setFromPort(int fromPort) {
        this.fromPort = fromPort;
    }

    public int getToPort() {
        return this.toPort;
    }

    public void setToPort(int toPort) {
        this.toPort = toPort;
    }
}
