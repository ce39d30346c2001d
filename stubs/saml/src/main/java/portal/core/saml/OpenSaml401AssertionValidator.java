// Stand-in: Spring Security 6.5's default SAML assertion validator rebuilt on OpenSAML 4.0.1 (4.3 is not served).
package portal.core.saml;

import java.time.Duration; import java.util.*; import javax.xml.namespace.QName;
import org.opensaml.saml.common.assertion.*; import org.opensaml.saml.saml2.assertion.*;
import org.opensaml.saml.saml2.assertion.impl.*; import org.opensaml.saml.saml2.core.*;
import org.springframework.core.convert.converter.Converter; import org.springframework.security.saml2.core.*;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider.AssertionToken;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
/** Spring 6.5's default assertion validator on OpenSAML 4.0.1's 5-arg SAML20AssertionValidator. */
public final class OpenSaml401AssertionValidator {
  private static final SAML20AssertionValidator VALIDATOR = new SAML20AssertionValidator(
      List.of(new AudienceRestrictionConditionValidator(), new DelegationRestrictionConditionValidator(),
          new ConditionValidator() { // OneTimeUse accepted, as Spring does
            public QName getServicedCondition() { return OneTimeUse.DEFAULT_ELEMENT_NAME; }
            public ValidationResult validate(Condition c, Assertion a, ValidationContext x) { return ValidationResult.VALID; } },
          new ProxyRestrictionConditionValidator()),
      List.of(new BearerSubjectConfirmationValidator() { // no address check, as Spring does
        @Override protected ValidationResult validateAddress(SubjectConfirmation c, Assertion a, ValidationContext x, boolean r) {
          return ValidationResult.VALID; } }),
      List.of(), null, null) {
    // signatures are checked by the provider's assertion signature validator, as in Spring
    @Override protected ValidationResult validateSignature(Assertion a, ValidationContext x) { return ValidationResult.VALID; }
  };
  public static Converter<AssertionToken, Saml2ResponseValidatorResult> createDefaultAssertionValidator() {
    return (token) -> {
      Assertion assertion = token.getAssertion();
      ValidationContext ctx = context(token, Duration.ofMinutes(5));
      try { if (VALIDATOR.validate(assertion, ctx) == ValidationResult.VALID) return Saml2ResponseValidatorResult.success(); }
      catch (Exception ex) { ctx.setValidationFailureMessage(ex.getMessage()); }
      return Saml2ResponseValidatorResult.failure(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION,
          "Invalid assertion [" + assertion.getID() + "]: " + ctx.getValidationFailureMessage()));
    };
  }
  private static ValidationContext context(AssertionToken token, Duration skew) {
    RelyingPartyRegistration rp = token.getToken().getRelyingPartyRegistration();
    Map<String, Object> p = new HashMap<>();
    Subject s = token.getAssertion().getSubject();
    if (s != null && s.getSubjectConfirmations().stream().anyMatch((c) ->
        c.getSubjectConfirmationData() != null && c.getSubjectConfirmationData().getInResponseTo() != null)) {
      AbstractSaml2AuthenticationRequest req = token.getToken().getAuthenticationRequest();
      p.put(SAML2AssertionValidationParameters.SC_VALID_IN_RESPONSE_TO, (req != null) ? req.getId() : null);
    }
    p.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES, Set.of(rp.getEntityId()));
    p.put(SAML2AssertionValidationParameters.SC_VALID_RECIPIENTS, Set.of(rp.getAssertionConsumerServiceLocation()));
    p.put(SAML2AssertionValidationParameters.VALID_ISSUERS, Set.of(rp.getAssertingPartyMetadata().getEntityId()));
    p.put(SAML2AssertionValidationParameters.SC_CHECK_ADDRESS, false);
    p.put(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED, false);
    p.put(SAML2AssertionValidationParameters.CLOCK_SKEW, skew);
    return new ValidationContext(p);
  }
}
