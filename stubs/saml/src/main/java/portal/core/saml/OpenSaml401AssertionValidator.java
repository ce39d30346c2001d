// Stand-in: Spring Security 6.5's default SAML assertion validator rebuilt on OpenSAML 4.0.1 (4.3 is not served).
package portal.core.saml;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.assertion.ConditionValidator;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.SAML2AssertionValidationParameters;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.assertion.impl.DelegationRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.ProxyRestrictionConditionValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Condition;
import org.opensaml.saml.saml2.core.OneTimeUse;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ErrorCodes;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider.AssertionToken;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;

/**
 * Spring Security 6.5's default assertion validator on OpenSAML 4.0.1's five-argument SAML20AssertionValidator.
 */
public final class OpenSaml401AssertionValidator {

    /**
     * Accepts the OneTimeUse condition, as Spring does.
     */
    private static final ConditionValidator ONE_TIME_USE_VALIDATOR = new ConditionValidator() {

        @Override
        public QName getServicedCondition() {
            return OneTimeUse.DEFAULT_ELEMENT_NAME;
        }

        @Override
        public ValidationResult validate(Condition condition, Assertion assertion, ValidationContext context) {
            return ValidationResult.VALID;
        }
    };

    /**
     * Checks bearer subject confirmations without the address check, as Spring does.
     */
    private static final BearerSubjectConfirmationValidator BEARER_VALIDATOR = new BearerSubjectConfirmationValidator() {

        @Override
        protected ValidationResult validateAddress(SubjectConfirmation confirmation, Assertion assertion,
                ValidationContext context, boolean required) {
            return ValidationResult.VALID;
        }
    };

    private static final SAML20AssertionValidator VALIDATOR = new SAML20AssertionValidator(
            List.of(new AudienceRestrictionConditionValidator(), new DelegationRestrictionConditionValidator(),
                    ONE_TIME_USE_VALIDATOR, new ProxyRestrictionConditionValidator()),
            List.of(BEARER_VALIDATOR), List.of(), null, null) {

        /**
         * Signatures are checked by the provider's assertion signature validator, as in Spring.
         */
        @Override
        protected ValidationResult validateSignature(Assertion assertion, ValidationContext context) {
            return ValidationResult.VALID;
        }
    };

    public static Converter<AssertionToken, Saml2ResponseValidatorResult> createDefaultAssertionValidator() {
        return token -> {
            Assertion assertion = token.getAssertion();
            ValidationContext context = context(token, Duration.ofMinutes(5));
            try {
                if (VALIDATOR.validate(assertion, context) == ValidationResult.VALID) {
                    return Saml2ResponseValidatorResult.success();
                }
            } catch (Exception exception) {
                context.setValidationFailureMessage(exception.getMessage());
            }
            // The failure message names only the assertion ID, whereas Spring's default validator
            // also names the ID of the enclosing SAML response, as in "Invalid assertion [a1] for
            // SAML response [r1]: reason". Code that matches on Spring's error text will therefore
            // not find the response ID here.
            return Saml2ResponseValidatorResult.failure(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION,
                    "Invalid assertion [" + assertion.getID() + "]: " + context.getValidationFailureMessage()));
        };
    }

    private static ValidationContext context(AssertionToken token, Duration clockSkew) {
        RelyingPartyRegistration registration = token.getToken().getRelyingPartyRegistration();
        Map<String, Object> parameters = new HashMap<>();
        Subject subject = token.getAssertion().getSubject();
        if (subject != null && subject.getSubjectConfirmations().stream().anyMatch(confirmation ->
                confirmation.getSubjectConfirmationData() != null
                        && confirmation.getSubjectConfirmationData().getInResponseTo() != null)) {
            AbstractSaml2AuthenticationRequest request = token.getToken().getAuthenticationRequest();
            parameters.put(SAML2AssertionValidationParameters.SC_VALID_IN_RESPONSE_TO,
                    request != null ? request.getId() : null);
        }
        parameters.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES, Set.of(registration.getEntityId()));
        parameters.put(SAML2AssertionValidationParameters.SC_VALID_RECIPIENTS,
                Set.of(registration.getAssertionConsumerServiceLocation()));
        parameters.put(SAML2AssertionValidationParameters.VALID_ISSUERS,
                Set.of(registration.getAssertingPartyMetadata().getEntityId()));
        parameters.put(SAML2AssertionValidationParameters.SC_CHECK_ADDRESS, false);
        parameters.put(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED, false);
        parameters.put(SAML2AssertionValidationParameters.CLOCK_SKEW, clockSkew);
        return new ValidationContext(parameters);
    }
}
