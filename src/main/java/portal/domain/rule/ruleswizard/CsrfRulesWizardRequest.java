/*
 * Maps the CSRF wizard form to an ArmrHttp request rule carrying a CSRF configuration, and maps
 * such a rule back into the form. csrfType picks one of two configuration builders. Same-origin
 * writes the exclude and hosts options, while synchronized tokens writes exclude, methods, token
 * name, token type and the AJAX option. Reading a rule back starts from the algorithm and then
 * pulls options from the configuration's named-value list.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrList;
import armrlang.api.ArmrNamedValue;
import armrlang.api.ArmrObject;
import armrlang.api.constants.ArmrHttpConstants;
import armrlang.api.core.ArmrObjectIterator;
import armrlang.api.http.ArmrCsrf;
import armrlang.api.http.ArmrHttp;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrCsrfBuilder;
import armrlang.java.builder.ArmrHttpBuilder;

import java.util.List;

public class CsrfRulesWizardRequest extends BaseRulesWizardRequest<ArmrHttp>
{
  private CsrfRulesWizardType csrfType; // some differences once we know CSRF or SO
  private List<String> excludedPaths; // common
  private List<String> paths;
  /**
   * Read only by the same-origin configuration.
   */
  private List<String> excludedHosts;
  private String tokenName;
  private CsrfTokenType tokenType;
  /**
   * Read only by the synchronized-tokens configuration, where a null or empty list falls back to
   * POST.
   */
  private List<String> methods;
  private boolean ajaxValidate;
  
  public enum CsrfRulesWizardType {
    SAME_ORIGIN, SYNCHRONIZED_TOKENS
  }
  
  public enum CsrfTokenType {
    SHARED, UNIQUE
  }
  
  public CsrfRulesWizardRequest()
  {
    super(RulesWizardType.CSRF);
  }
  
  @Override
  public ArmrHttp buildRule(String modName)
  {
    // The only builder among these wizard requests that receives the request version. Any csrfType
    // other than SAME_ORIGIN, including null, produces a synchronized-tokens configuration.
    return new ArmrHttpBuilder(getVersion())
      .addRuleName(ArmrPrimitives.newArmrString(getName()))
      .addAction(createDefaultArmrAction())
      .addHttpIOType(ArmrHttpIOType.REQUEST)
      .addUriPaths(listOfStringsToArmrListOfArmrStrings(paths))
      .addCsrf(
          csrfType == CsrfRulesWizardType.SAME_ORIGIN
          ? createSameOriginConfiguration()
          : createSynchronizedTokensConfiguration()
      )
      .createArmrRule(ArmrPrimitives.newArmrString(modName));
  }
  
  private ArmrCsrf createSameOriginConfiguration()
  {
    ArmrCsrfBuilder builder = new ArmrCsrfBuilder()
      .addCsrfAlgorithm(ArmrHttpConstants.SAME_ORIGIN_KEY);
    // A null or empty list omits the option entirely instead of writing an empty list.
    if (excludedPaths != null && excludedPaths.size() > 0) {
      builder.addExcludeOption(listOfStringsToArmrListOfArmrStrings(excludedPaths));
    }
    if (excludedHosts != null && excludedHosts.size() > 0) {
      builder.addHostsOption(listOfStringsToArmrListOfArmrStrings(excludedHosts));
    } 
    return builder.createArmrObject();
  }
  
  private ArmrCsrf createSynchronizedTokensConfiguration() {
    ArmrCsrfBuilder builder = new ArmrCsrfBuilder()
      .addCsrfAlgorithm(ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY);
    if (excludedPaths != null && excludedPaths.size() > 0) {
      builder.addExcludeOption(listOfStringsToArmrListOfArmrStrings(excludedPaths));
    }
    
    // We use post by default for methods
    if (methods !=  null && methods.size() > 0) {
      builder.addMethodOption(listOfStringsToArmrListOfArmrConstants(methods));
    } else {
      // For example, methods ["GET","PUT"] gives two constants, while null or [] gives a list
      // holding only POST_KEY.
      builder.addMethodOption(ArmrPrimitives.newArmrList(new ArmrObject[] {ArmrHttpConstants.POST_KEY}));
    }
    
    builder.addTokenNameOption(ArmrPrimitives.newArmrString(tokenName));
    // Any tokenType other than SHARED, including null, is written as unique.
    builder.addTokenTypeOption(tokenType == CsrfTokenType.SHARED ? ArmrHttpConstants.SHARED_KEY : ArmrHttpConstants.UNIQUE_KEY);
    // One of the two AJAX options is always written, so absence never has to stand for off.
    if (ajaxValidate) {
      builder.withAjaxOption();
    } else {
      builder.withoutAjaxOption();
    }
    return builder.createArmrObject();
  }
  
  @Override
  protected void populateFromArmrRule(ArmrHttp rule)
  {
    paths = armrListToListOfStrings(rule.getUriValues());
    // Any algorithm other than SAME_ORIGIN_KEY is read as synchronized tokens.
    csrfType = ArmrHttpConstants.SAME_ORIGIN_KEY.equals(rule.getCsrfConfiguration().getAlgorithm())
        ? CsrfRulesWizardType.SAME_ORIGIN
        : CsrfRulesWizardType.SYNCHRONIZED_TOKENS;
    ArmrList optionsList = rule.getCsrfConfiguration().getConfigMap();
    if (csrfType == CsrfRulesWizardType.SAME_ORIGIN) {
      // hosts, exclude
      ArmrObject hostsValue = getConfigValueByName(optionsList, ArmrHttpConstants.HOSTS_KEY);
      // A missing option leaves the field at its current value, and a present value must be an
      // ArmrList or the cast throws.
      if (hostsValue != null) {
        ArmrList hosts = (ArmrList) hostsValue;
        excludedHosts = armrListToListOfStrings(hosts);
      }
      ArmrObject excludeValue = getConfigValueByName(optionsList, ArmrHttpConstants.EXCLUDE_KEY);
      if (excludeValue != null) {
        ArmrList excludedPaths = (ArmrList) excludeValue;
        this.excludedPaths = armrListToListOfStrings(excludedPaths);
      }
    } else {
      // method, tokenName, tokenType, ajax, exclude
      if (!ArmrPrimitives.toJavaBoolean(optionsList.isEmpty())) {
        ArmrObjectIterator iterator = optionsList.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
          ArmrNamedValue optionKeyValue = (ArmrNamedValue) iterator.next();
          if (ArmrHttpConstants.TOKEN_TYPE_KEY.equals(optionKeyValue.getName())) {
            // Any value other than SHARED_KEY is read as UNIQUE.
            tokenType = ArmrHttpConstants.SHARED_KEY.equals(optionKeyValue.getArmrObject()) ? CsrfTokenType.SHARED : CsrfTokenType.UNIQUE;
            continue;
          } else if (ArmrHttpConstants.TOKEN_NAME_KEY.equals(optionKeyValue.getName())) {
            tokenName = optionKeyValue.getArmrObject().toString();
            continue;
          } else if (ArmrHttpConstants.AJAX_KEY.equals(optionKeyValue.getName())) {
            // True only when the value equals VALIDATE_KEY; any other value reads as false.
            ajaxValidate = ArmrHttpConstants.VALIDATE_KEY.equals(optionKeyValue.getArmrObject());
            continue;
          } else if (ArmrHttpConstants.EXCLUDE_KEY.equals(optionKeyValue.getName())) {
            ArmrList armrExcludedPaths = (ArmrList) optionKeyValue.getArmrObject();
            this.excludedPaths = armrListToListOfStrings(armrExcludedPaths);
            continue;
          } else if (ArmrHttpConstants.METHOD_KEY.equals(optionKeyValue.getName())) {
            ArmrList armrMethods = (ArmrList) optionKeyValue.getArmrObject();
            methods = armrListToListOfStrings(armrMethods);
            continue;
          }
        }
      }
    }
  }

  public CsrfRulesWizardType getCsrfType() {
    return csrfType;
  }

  public void setCsrfType(CsrfRulesWizardType csrfType)
  {
    this.csrfType = csrfType;
  }

  public List<String> getPaths() {
    return paths;
  }


  public void setPaths(List<String> paths) {
    this.paths = paths;
  }

  public List<String> getExcludedHosts() {
    return excludedHosts;
  }

  public void setExcludedHosts(List<String> excludedHosts) {
    this.excludedHosts = excludedHosts;
  }

  public CsrfTokenType getTokenType() {
    return tokenType;
  }

  public void setTokenType(CsrfTokenType tokenType) {
    this.tokenType = tokenType;
  }

  public String getTokenName() {
    return tokenName;
  }

  public void setTokenName(String tokenName) {
    this.tokenName = tokenName;
  }

  public List<String> getExcludedPaths() {
    return excludedPaths;
  }

  public boolean isAjaxValidate() {
    return ajaxValidate;
  }

  public void setAjaxValidate(boolean ajaxValidate) {
    this.ajaxValidate = ajaxValidate;
  }

  public void setExcludedPaths(List<String> excludedPaths) {
    this.excludedPaths = excludedPaths;
  }

  public List<String> getMethods()
  {
    return methods;
  }

  public void setMethods(List<String> methods)
  {
    this.methods = methods;
  }
  
}
