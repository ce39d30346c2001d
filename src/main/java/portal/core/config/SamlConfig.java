package portal.core.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;

import portal.core.exception.InvalidAccountException;
import portal.core.saml.OpenSaml401AssertionValidator;
import portal.core.saml.SamlAuthenticationFailureHandler;
import portal.core.saml.SamlAuthenticationSuccessHandler;

@Configuration
public class SamlConfig {

    @Bean
    public SamlAuthenticationSuccessHandler samlAuthSuccessHandler() {
        return new SamlAuthenticationSuccessHandler();
    }

    @Bean
    public SamlAuthenticationFailureHandler samlAuthFailureHandler() {
        Map<String, String> mappings = new HashMap<>();
        // more specific errors
        mappings.put(DisabledException.class.getCanonicalName(), "/error/saml/user-disabled");
        mappings.put(UsernameNotFoundException.class.getCanonicalName(), "/error/saml/user-not-found");
        mappings.put(InvalidAccountException.class.getCanonicalName(), "/error/saml/user-invalid");

        var samlAuthenticationFailureHandler = new SamlAuthenticationFailureHandler();
        samlAuthenticationFailureHandler.setExceptionMappings(mappings);
        samlAuthenticationFailureHandler.setDefaultFailureUrl("/error/saml/auth-failed");
        samlAuthenticationFailureHandler.setAllowSessionCreation(false);

        return samlAuthenticationFailureHandler;
    }

    /**
     * A custom SAML 4 authentication provider that tolerates a mismatch between the
     * AuthnRequest ID sent by the portal and the ID the IdP returns in the SAML response
     * (as SubjectConfirmation > SubjectConfirmationData @InResponseTo).
     *
     * It differs from the built-in OpenSaml4AuthenticationProvider in two ways:
     *
     * 1. The response validator runs the default validation, but drops any
     *    "invalid_in_response_to" errors and keeps all others.
     *    NOTE - no tracking or lookup of the expected InResponseTo ID is performed.
     *    Not validating the ID allows for potential XML rewrapping attacks.
     *
     * 2. The assertion elements decrypter is replaced with one that performs no
     *    decryption, but sets the InResponseTo ID of every subject confirmation that
     *    has confirmation data to null.
     */
    @Bean
    public OpenSaml4AuthenticationProvider openSaml4AuthenticationProvider() {
        OpenSaml4AuthenticationProvider authenticationProvider = new OpenSaml4AuthenticationProvider();
        authenticationProvider.setAssertionValidator(OpenSaml401AssertionValidator.createDefaultAssertionValidator());

        authenticationProvider.setResponseValidator(responseToken -> {
            Converter<OpenSaml4AuthenticationProvider.ResponseToken, Saml2ResponseValidatorResult> delegate =
                OpenSaml4AuthenticationProvider.createDefaultResponseValidator();

            var result = delegate.convert(responseToken);

            if (!result.hasErrors()) {
                return result;
            }

            var newResult = Saml2ResponseValidatorResult.success();

            for (var error : result.getErrors()) {
                if ( ! error.getErrorCode().equals("invalid_in_response_to")) {
                    newResult = newResult.concat(error);
                }
            }

            return newResult;
        });

        // This is a hack/workaround for now.
        authenticationProvider.setAssertionElementsDecrypter(assertionToken -> {
            if (assertionToken.getAssertion().getSubject() != null
                && assertionToken.getAssertion().getSubject().getSubjectConfirmations() != null
            ) {
                assertionToken.getAssertion().getSubject().getSubjectConfirmations()
                    .forEach(subjectConfirmation -> {
                        if (subjectConfirmation.getSubjectConfirmationData() != null) {
                            subjectConfirmation.getSubjectConfirmationData().setInResponseTo(null);
                        }
                    });
            }
        });

        return authenticationProvider;
    }
}
