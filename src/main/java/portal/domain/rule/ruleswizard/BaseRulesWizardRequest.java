/*
 * Holds the form fields shared by every rules-wizard rule kind and converts between them and Armr
 * rule objects in both directions. Subclasses build a rule from the form in buildRule and read
 * their own fields back in populateFromArmrRule. populateBaseFromArmrRule fills the shared action
 * fields first, then calls the subclass hook, then fills the API filter and data inputs if the
 * rule implements those interfaces. The protected helpers convert Java string lists to ArmrLists
 * and back, mapping null or empty input to an empty result. They also assemble the action, API
 * filter and data-input parts that subclass builders attach.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrList;
import armrlang.api.ArmrNamedValue;
import armrlang.api.ArmrObject;
import armrlang.api.ArmrString;
import armrlang.api.apiprotect.ArmrApiFilter;
import armrlang.api.apiprotect.ArmrApiFilterRule;
import armrlang.api.core.ArmrAction;
import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrActionableRule;
import armrlang.api.core.ArmrDataInputsRule;
import armrlang.api.core.ArmrInput;
import armrlang.api.core.ArmrObjectIterator;
import armrlang.api.core.ArmrRule;
import armrlang.api.core.ArmrSeverity;
import armrlang.api.core.ArmrVersion;
import armrlang.api.socket.ArmrAddress;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrActionBuilder;
import armrlang.java.builder.ArmrApiFilterBuilder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

import portal.domain.BaseRequest;

/**
 * Base class for all the wizard requests.
 * 
 * Contains most of the limited configuration options provided by the rules wizard.
 * 
 * @param <R> Rules wizard rule type. Not to be confused with RuleType.
 */
public abstract class BaseRulesWizardRequest<R extends ArmrRule> extends BaseRequest {

  static final int ANY_PORT = 0;
  
  static final String STACKTRACE_FULL = "full";
  
  private final RulesWizardType ruleType;
  private Integer ruleId;
  private Integer policyId;
  private Integer modId;
  private String name;
  private ArmrActionType actionType;
  private String logMessage;
  private ArmrSeverity severity;
  private boolean stackTrace;
  private ArmrVersion version;
  private Boolean allApiEndpoints;
  private List<String> apiEndpoints;
  
  /**
   * Protected, so subclasses can read and replace it directly; it is turned into the rule's data
   * inputs by createDataInputs.
   */
  protected List<ArmrInput> inputTypes;
  
  public BaseRulesWizardRequest(RulesWizardType ruleType)
  {
    super();
    this.ruleType = ruleType;
  }
  
  public RulesWizardType getRuleType()
  {
    return ruleType;
  }
  
  /**
   * Exposes the value stored by setRuleId under the name id.
   */
  public Integer getId()
  {
    return ruleId;
  }
  
  public void setRuleId(Integer ruleId)
  {
    this.ruleId = ruleId;
  }
  
  public Optional<Integer> getPolicyId()
  {
    // The field may be null, so the value is wrapped rather than returned raw; an unset id comes
    // back as Optional.empty().
    return Optional.ofNullable(policyId);
  }

  public void setPolicyId(Integer policyId)
  {
    this.policyId = policyId;
  }

  public Optional<Integer> getModId()
  {
    return Optional.ofNullable(modId);
  }
  
  public void setModId(Integer modId)
  {
    this.modId = modId;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public ArmrSeverity getSeverity()
  {
    return severity;
  }

  public void setSeverity(ArmrSeverity severity)
  {
    this.severity = severity;
  }
  
  public String getLogMessage()
  {
    return logMessage;
  }

  public void setLogMessage(String logMessage)
  {
    this.logMessage = logMessage;
  }

  public ArmrActionType getActionType()
  {
    return actionType;
  }

  public boolean isStackTrace() {
    return stackTrace;
  }

  public void setStackTrace(boolean stackTrace) {
    this.stackTrace = stackTrace;
  }

  public void setActionType(ArmrActionType actionType)
  {
    this.actionType = actionType;
  }
  
  /**
   * Jackson writes the version's toString() result rather than serializing its fields.
   */
  @JsonSerialize(using = ToStringSerializer.class)
  public ArmrVersion getVersion()
  {
    return version;
  }

  public void setVersion(ArmrVersion version)
  {
    this.version = version;
  }

  public Boolean getAllApiEndpoints()
  {
    return allApiEndpoints;
  }

  public void setAllApiEndpoints(Boolean allApiEndpoints)
  {
    this.allApiEndpoints = allApiEndpoints;
  }

  public List<String> getApiEndpoints()
  {
    return apiEndpoints;
  }

  public void setApiEndpoints(List<String> apiEndpoints)
  {
    this.apiEndpoints = apiEndpoints;
  }
  
  public boolean hasApiFilter()
  {
    return Boolean.TRUE.equals(allApiEndpoints) || !CollectionUtils.isEmpty(apiEndpoints);
  }
  
  public List<ArmrInput> getInputTypes()
  {
    return inputTypes;
  }

  public void setInputTypes(List<ArmrInput> inputTypes)
  {
    this.inputTypes = inputTypes;
  }
  
  protected List<String> armrListToListOfStrings(ArmrList armrList)
  {
    // Both null and an empty ArmrList give an immutable empty Java list, not null.
    if (armrList == null || ArmrPrimitives.toJavaBoolean(armrList.isEmpty()))
    {
      return Collections.emptyList();
    }
    
    List<String> list = new ArrayList<>(ArmrPrimitives.toJavaInt(armrList.size()));
    ArmrObjectIterator iterator = armrList.getObjectIterator();
    
    while (ArmrPrimitives.toJavaBoolean(iterator.hasNext()))
    {
      // Each element is stored as its toString(), so constants and strings both come back as plain
      // text.
      list.add(iterator.next().toString());
    }
    
    return list;
  }
  
  /** The IP address, else the CIDR range, else the host name of a socket rule's address. */
  protected String addressToString(ArmrAddress address)
  {
    return ArmrPrimitives.toJavaBoolean(address.hasIpAddress()) ? address.getIpAddress().toString()
        : ArmrPrimitives.toJavaBoolean(address.hasCidr()) ? address.getCidr().toString()
        : address.getHostname().toString();
  }

  /**
   * For example, ["a","b"] becomes an ArmrList of two ArmrStrings, and a null or empty list
   * becomes ArmrList.EMPTY.
   */
  protected ArmrList listOfStringsToArmrListOfArmrStrings(List<String> inputs)
    {
      if (CollectionUtils.isEmpty(inputs))
      {
        return ArmrList.EMPTY;
      }
      return ArmrPrimitives.newArmrList(inputs.stream().map((s) -> ArmrPrimitives.newArmrString(s)).toArray(ArmrObject[]::new));
    }

    /**
     * Same mapping as the string variant, but each entry becomes an Armr constant instead of an
     * Armr string, as used for method names and deserialization types.
     */
    protected ArmrList listOfStringsToArmrListOfArmrConstants(List<String> inputs) {
      if (CollectionUtils.isEmpty(inputs)) {
          return ArmrList.EMPTY;
        }
      return ArmrPrimitives.newArmrList(inputs.stream().map((s) -> ArmrPrimitives.newArmrConstant(s)).toArray(ArmrObject[]::new));
    }

  protected ArmrObject getConfigValueByName(
      ArmrList configOptions, ArmrConstant name)
  {
    // Every element must be an ArmrNamedValue, or the cast below throws. The first entry whose
    // name matches wins, and null means no entry matched.
    ArmrObjectIterator iterator = configOptions.getObjectIterator();
    while (ArmrPrimitives.toJavaBoolean(iterator.hasNext()))
    {
      ArmrNamedValue optionKeyValue = (ArmrNamedValue) iterator.next();
      if (name.equals(optionKeyValue.getName()))
      {
        return optionKeyValue.getArmrObject();
      }
    }
    return null;
  }
  
  protected ArmrAction createDefaultArmrAction()
  {
    return createDefaultArmrActionBuilder().createArmrObject();
  }
  
  /**
   * Returned as a builder so that subclasses can add more before creating the action. The log
   * message is only added when set; severity, action type and stack trace are always passed, even
   * when null.
   */
  protected ArmrActionBuilder createDefaultArmrActionBuilder()
  {
    ArmrActionBuilder builder = new ArmrActionBuilder()
      .addActionType(getActionType())
      .addSeverity(getSeverity())
      .addStacktrace(getStackTrace());
    if (getLogMessage() != null)
    {
      builder = builder.addLogMessage(ArmrPrimitives.newArmrString(getLogMessage()));
    }
    return builder;
  }
  
  protected ArmrString getStackTrace()
  {
    // Enabled means the "full" stack-trace string, and disabled passes null to the builder.
    return stackTrace ? ArmrPrimitives.newArmrString(STACKTRACE_FULL) : null;
  }
  
  public abstract R buildRule(String modName);
  
  void populateBaseFromArmrRule(R armrRule)
  {
    // Every rule passed in must also be an ArmrActionableRule, or this cast throws.
    ArmrActionableRule actionableRule = (ArmrActionableRule)armrRule;
    name = armrRule.getRuleName().toString();
    // The log message and stack-trace flag are only read when the action logs. Otherwise they keep
    // their current values (null and false on a fresh request).
    if (ArmrPrimitives.toJavaBoolean(actionableRule.getAction().shouldLog()))
    {
      logMessage = actionableRule.getAction().getLogMessage().toString();
      stackTrace = ArmrPrimitives.toJavaBoolean(actionableRule.getAction().hasStacktrace());
    }
    severity = actionableRule.getAction().getSeverity();
    actionType = actionableRule.getAction().getActionType();
    
    // Called after the shared fields are set, so the subclass hook sees them. The API filter and
    // data inputs are filled only after the hook returns.
    populateFromArmrRule(armrRule);
    
    if (armrRule instanceof ArmrApiFilterRule)
    {
      populateApiFilterFromArmrRule((ArmrApiFilterRule)armrRule);
    }
    
    if (armrRule instanceof ArmrDataInputsRule)
    {
      populateDataInputsFromArmrRule((ArmrDataInputsRule)armrRule);
    }
  }
  
  protected abstract void populateFromArmrRule(R armrRule);
  
  private void populateApiFilterFromArmrRule(ArmrApiFilterRule rule) {
    if (rule.getApiFilter() != null) {
      // An all-targets filter sets the flag and leaves apiEndpoints untouched. Otherwise the flag
      // is false and the URL patterns are copied.
      if (ArmrPrimitives.toJavaBoolean(rule.getApiFilter().onAllTargets())) {
        this.allApiEndpoints = true;
      } else {
        this.allApiEndpoints = false;
        this.apiEndpoints = armrListToListOfStrings(rule.getApiFilter().getUrlPatterns());
      }
    }
  }
  
  private void populateDataInputsFromArmrRule(ArmrDataInputsRule rule) {
    if (rule.getDataInputs() == null || ArmrPrimitives.toJavaBoolean(rule.getDataInputs().isEmpty())) {
      this.inputTypes = Collections.emptyList();
    } else {
      this.inputTypes = new ArrayList<>(ArmrPrimitives.toJavaInt(rule.getDataInputs().size()));
      ArmrObjectIterator iterator = rule.getDataInputs().getObjectIterator();
      while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
        // Each element's text is wrapped again as a constant and resolved through
        // ArmrInput.valueOf.
        this.inputTypes.add(ArmrInput.valueOf(ArmrPrimitives.newArmrConstant(iterator.next().toString())));
      }
    }
  }
  
  protected ArmrApiFilter createArmrApiFilter()
  {
    if (hasApiFilter())
    {
      ArmrApiFilterBuilder builder = new ArmrApiFilterBuilder();
      if (!CollectionUtils.isEmpty(apiEndpoints))
      {
        builder.setUrlPatterns(listOfStringsToArmrListOfArmrStrings(apiEndpoints));
      }
      
      return builder.createArmrObject();
    }
    
    // A null return tells the subclass builders there is no API filter.
    return null;
  }
  
  protected ArmrList createDataInputs() {
    // A null or empty inputTypes becomes ArmrList.EMPTY; otherwise the inputs themselves become
    // the list's elements.
    return CollectionUtils.isEmpty(inputTypes) ? ArmrList.EMPTY : ArmrPrimitives.newArmrList(inputTypes.toArray(ArmrObject[]::new));
  }
}
