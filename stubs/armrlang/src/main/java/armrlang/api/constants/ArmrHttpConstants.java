// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.constants;

import armrlang.api.ArmrConstant;

public final class ArmrHttpConstants {
  public static final ArmrConstant SAME_ORIGIN_KEY = c("same_origin"), SYNCHRONIZED_TOKENS_KEY = c("synchronized_tokens"),
      POST_KEY = c("POST"), SHARED_KEY = c("shared"), UNIQUE_KEY = c("unique"), HOSTS_KEY = c("hosts"), EXCLUDE_KEY = c("exclude"),
      METHOD_KEY = c("method"), TOKEN_NAME_KEY = c("token_name"), TOKEN_TYPE_KEY = c("token_type"), AJAX_KEY = c("ajax"),
      VALIDATE_KEY = c("validate"), POLICY_KEY = c("policy"), LOOSE_KEY = c("loose"), STRICT_KEY = c("strict"), PATH_KEY = c("path");

  private ArmrHttpConstants() {}

  private static ArmrConstant c(String s) { return new ArmrConstant(s); }
}
