/*
 * Converts between a host list plus a subdomain flag and an HTTP response rule that carries an
 * open redirect configuration. buildRule nests the configuration from
 * createOpenRedirectConfiguration together with data inputs from the base class.
 * populateFromArmrRule reads the hosts and the flag back from that same configuration.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.http.ArmrHttp;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.api.http.ArmrOpenRedirect;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrHttpBuilder;
import armrlang.java.builder.ArmrOpenRedirectBuilder;

import java.util.List;

public class OpenRedirectRulesWizardRequest extends BaseRulesWizardRequest<ArmrHttp> {

    private List<String> hosts;

    /**
     * Defaults to false, which leaves subdomain exclusion off.
     */
    private boolean excludeSubdomains;

    public OpenRedirectRulesWizardRequest() {
        super(RulesWizardType.OPEN_REDIRECT);
    }

    @Override
    public ArmrHttp buildRule(final String modName) {
        return new ArmrHttpBuilder(this.getVersion())
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(this.createDefaultArmrAction())
                .addHttpIOType(ArmrHttpIOType.RESPONSE)
                .addDataInputs(this.createDataInputs())
                .addOpenRedirect(this.createOpenRedirectConfiguration())
                .createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    private ArmrOpenRedirect createOpenRedirectConfiguration() {
        final ArmrOpenRedirectBuilder builder = new ArmrOpenRedirectBuilder();
        // The builder only offers a call that turns exclusion on, so false is expressed by not
        // calling it.
        if (this.excludeSubdomains) {
            builder.setExcludeSubdomains();
        }
        builder.addHosts(this.listOfStringsToArmrListOfArmrStrings(this.hosts));
        return builder.createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(final ArmrHttp rule) {
        // The rule must have an open redirect configuration. RulesWizardType classifies an HTTP
        // rule as OPEN_REDIRECT only when that configuration is non-null.
        this.hosts = this.armrListToListOfStrings(rule.getOpenRedirectConfiguration().getHosts());
        this.excludeSubdomains = ArmrPrimitives.toJavaBoolean(rule.getOpenRedirectConfiguration().shouldExcludeSubdomains());
    }

    public List<String> getHosts() {
        return this.hosts;
    }

    public void setHosts(final List<String> hosts) {
        this.hosts = hosts;
    }

    public boolean isExcludeSubdomains() {
        return this.excludeSubdomains;
    }

    public void setExcludeSubdomains(final boolean excludeSubdomains) {
        this.excludeSubdomains = excludeSubdomains;
    }
}
