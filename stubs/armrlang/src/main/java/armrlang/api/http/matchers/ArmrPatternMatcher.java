// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.http.matchers;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrObject;
import java.util.Locale;

public enum ArmrPatternMatcher implements ArmrObject {
  ALPHANUMERIC, INTEGER, INTEGER_POSITIVE, INTEGER_UNSIGNED, HTML_ATTRIBUTE_UNQUOTED, HTML_TEXT, HTML_NO_SINGLE_QUOTES,
  HTML_NO_DOUBLE_QUOTES, SQL_NO_SINGLE_QUOTES, SQL_NO_DOUBLE_QUOTES;

  public ArmrConstant getName() { return new ArmrConstant(name().toLowerCase(Locale.ROOT)); }
}
