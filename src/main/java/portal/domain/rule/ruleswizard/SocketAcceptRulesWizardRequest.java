/*
 * Turns a socket accept form into an ArmrSocket rule and back. buildRule combines an action, an
 * accept operation on the server-side address and the inherited API filter. createSocketOperation
 * first normalizes the port pair by writing into the fields, so the getters show the adjusted
 * ports once a rule has been built. populateFromArmrRule reads the host, the ports and, when
 * present, the action attribute.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.constants.ArmrSocketConstants;
import armrlang.api.core.ArmrAction;
import armrlang.api.core.ArmrActionAttribute;
import armrlang.api.core.ArmrActionTarget;
import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrActionWithAttribute;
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
 * Builds and parses a socket accept rule from the rules wizard.
 * An empty host uses the IPv4 wildcard for the server address.
 */
public class SocketAcceptRulesWizardRequest extends BaseRulesWizardRequest<ArmrSocket> {

    private String host;
    private int fromPort;
    private int toPort;
    /**
     * Used only when the action type is PROTECT; otherwise buildRule takes the default action.
     */
    private ArmrActionAttribute protectOption;

    public SocketAcceptRulesWizardRequest() {
        super(RulesWizardType.SOCKET_ACCEPT);
    }

    @Override
    public ArmrSocket buildRule(String modName) {
        return new ArmrSocketBuilder()
                .addRuleName(newArmrString(getName()))
                .addAction(createArmrAction())
                .addSocketOperation(createSocketOperation())
                .addApiFilter(createArmrApiFilter())
                .createArmrRule(newArmrString(modName));
    }

    private ArmrSocketOperation createSocketOperation() {
        // Handle default value cases or incorrect value entered.
        if (this.fromPort == ANY_PORT) { // no port bound to
            // For example, fromPort ANY_PORT with toPort 9000 becomes ANY_PORT to ANY_PORT, and
            // the 9000 is lost.
            this.toPort = ANY_PORT;
        } else if (this.toPort == ANY_PORT) { // only set one port
            // For example, fromPort 8080 with toPort ANY_PORT becomes the single-port range 8080
            // to 8080; any other pair passes unchanged.
            this.toPort = this.fromPort;
        }

        final ArmrSocketOperationBuilder builder = new ArmrSocketOperationBuilder().addOperationName(ArmrSocketConstants.ACCEPT_KEY);
        // No host/CIDR/address provided == All.
        if (StringUtils.isEmpty(this.host)) {
            // The wildcard form passes no ports at all, so fromPort and toPort have no effect on
            // the rule when host is empty.
            builder.addNetworkAddress(
                    ArmrSocketType.SERVER,
                    new ArmrAddressBuilder().addAddress(IPV4_WILDCARD).createArmrObject()
            );
        } else {
            // A non-empty host is passed on as a string, together with the normalized port range.
            builder.addNetworkAddress(
                    ArmrSocketType.SERVER,
                    new ArmrAddressBuilder().addAddress(newArmrString(this.host)).createArmrObject(),
                    newArmrInteger(this.fromPort),
                    newArmrInteger(this.toPort)
            );
        }

        return builder.createArmrObject();
    }

    private ArmrAction createArmrAction() {
        // Both conditions are required; PROTECT with a null protectOption falls back to
        // createDefaultArmrAction.
        if (this.getActionType() == ArmrActionType.PROTECT && this.protectOption != null) {
            return createDefaultArmrActionBuilder()
                    .addActionTarget(ArmrActionTarget.CONNECTION)
                    .addActionAttribute(this.protectOption)
                    .createArmrObject();
        }
        return createDefaultArmrAction();
    }
    @Override
    protected void populateFromArmrRule(ArmrSocket rule) {
        // Host and ports are all read from the SERVER side, where buildRule writes them.
        this.host = addressToString(rule.getSocketOperation().getTargetAddress(ArmrSocketType.SERVER));
        this.fromPort = toJavaInt(rule.getSocketOperation().getTargetFromPort(ArmrSocketType.SERVER));
        this.toPort = toJavaInt(rule.getSocketOperation().getTargetToPort(ArmrSocketType.SERVER));
        // protectOption is replaced only when the action has an attribute; otherwise it keeps the
        // value it already held, which is null on a fresh request.
        if (rule.getAction() instanceof ArmrActionWithAttribute) {
            ArmrActionWithAttribute armrActionWithAttribute = (ArmrActionWithAttribute) rule.getAction();
            this.protectOption = armrActionWithAttribute.getAttribute();
        }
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

    public ArmrActionAttribute getProtectOption() {
        return this.protectOption;
    }

    public void setProtectOption(ArmrActionAttribute protectOption) {
        this.protectOption = protectOption;
    }
}
