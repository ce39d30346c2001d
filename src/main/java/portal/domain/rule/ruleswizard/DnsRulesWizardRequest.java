/*
 * Maps the DNS wizard form to an ArmrDns lookup rule and reads such a rule back. The lookup target
 * is either one host or a wildcard for any host, and the shared action, data inputs and API filter
 * come from the base class helpers.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.constants.ArmrSocketConstants;
import armrlang.api.dns.ArmrDns;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrDnsBuilder;

public class DnsRulesWizardRequest extends BaseRulesWizardRequest<ArmrDns>
{
  private String host;
  private boolean anyHost;
  
  public DnsRulesWizardRequest()
  {
    super(RulesWizardType.DNS);
  }
  
  @Override
  public ArmrDns buildRule(String modName)
  {
    return new ArmrDnsBuilder()
      .addRuleName(ArmrPrimitives.newArmrString(getName()))
      .addAction(createDefaultArmrAction())
      .addLookupTarget(anyHost ? ArmrSocketConstants.IPV4_WILDCARD :  ArmrPrimitives.newArmrString(host))
      .addDataInputs(createDataInputs())
      .addApiFilter(createArmrApiFilter())
      .createArmrRule(ArmrPrimitives.newArmrString(modName));
  }

  @Override
  protected void populateFromArmrRule(ArmrDns dnsRule)
  {
    // The host is only read when the rule is not on all targets, so an any-host rule leaves host
    // unchanged.
    anyHost = ArmrPrimitives.toJavaBoolean(dnsRule.onAllTargets());
    if (!anyHost)
    {
      host = dnsRule.getLookupTarget().toString();
    }
  }

  public String getHost()
  {
    return host;
  }
  
  public void setHost(String host)
  {
    this.host = host;
  }

  public boolean isAnyHost()
  {
    return anyHost;
  }

  public void setAnyHost(boolean anyHost)
  {
    this.anyHost = anyHost;
  }
}
