/*
 * Maps the deserialization wizard form, an exploit strategy plus a list of type names, to an
 * ArmrMarshal rule, and reads such a rule back. The type names travel as Armr constants, and the
 * strategy picks which of two protection modes the builder enables.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.marshal.ArmrMarshal;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrMarshalBuilder;

import java.util.List;

public class DeserializationRulesWizardRequest extends BaseRulesWizardRequest<ArmrMarshal>
{
  private DeserializationStrategy exploitType;
  private List<String> deserialTypes;
  
  public enum DeserializationStrategy {
    DOS, RCE
  }
  
  public DeserializationRulesWizardRequest()
  {
    super(RulesWizardType.DESERIALIZATION);
  }
  
  @Override
  public ArmrMarshal buildRule(String modName)
  {
    ArmrMarshalBuilder builder = new ArmrMarshalBuilder()
        .addRuleName(ArmrPrimitives.newArmrString(getName()))
        .addAction(createDefaultArmrAction())
        .addDeserialTypes(listOfStringsToArmrListOfArmrConstants(deserialTypes));
    // Only DOS selects denial-of-service protection; RCE and a null exploitType both select RCE
    // protection.
    if (exploitType == DeserializationStrategy.DOS) {
      builder = builder.withProtectOnDos();
    } else {
      builder = builder.withProtectOnRce();
    }
    return builder.createArmrRule(ArmrPrimitives.newArmrString(modName));
  }
  
  @Override
  protected void populateFromArmrRule(ArmrMarshal marshalRule)
  {
    // A rule not flagged for denial of service is always read back as RCE, matching the fallback
    // in buildRule.
    exploitType = ArmrPrimitives.toJavaBoolean(marshalRule.onDenialOfService()) ? DeserializationStrategy.DOS : DeserializationStrategy.RCE;
    deserialTypes = armrListToListOfStrings(marshalRule.getArmrDeserializeTypes());
  }

  public DeserializationStrategy getExploitType() {
    return exploitType;
  }

  public void setExploitType(DeserializationStrategy exploitType) {
    this.exploitType = exploitType;
  }

  public List<String> getDeserialTypes() {
    return deserialTypes;
  }

  public void setDeserialTypes(List<String> deserialTypes) {
    this.deserialTypes = deserialTypes;
  }
}
