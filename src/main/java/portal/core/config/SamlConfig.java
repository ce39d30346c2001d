/*
 * Defines the beans for SAML login: a success handler, a failure handler that sends each failed
 * login to an error page chosen by the exception's type, and an authentication provider. The
 * provider's response check is stricter than the default one. The three beans are independent;
 * none calls another.
 */
package portal.core.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ErrorCodes;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.util.StringUtils;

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
        // Keys are canonical class names, such as the one from
        // DisabledException.class.getCanonicalName(), not exception instances; a thrown
        // exception's page is found by its own class name.
        Map<String, String> mappings = new HashMap<>();
        // more specific errors
        mappings.put(DisabledException.class.getCanonicalName(), "/error/saml/user-disabled");
        mappings.put(UsernameNotFoundException.class.getCanonicalName(), "/error/saml/user-not-found");
        mappings.put(InvalidAccountException.class.getCanonicalName(), "/error/saml/user-invalid");

        var samlAuthenticationFailureHandler = new SamlAuthenticationFailureHandler();
        samlAuthenticationFailureHandler.setExceptionMappings(mappings);
        // Used for SAML failures whose exception type has no entry in the map above.
        samlAuthenticationFailureHandler.setDefaultFailureUrl("/error/saml/auth-failed");
        // Keeps the handler from opening an HTTP session just to report a failed login.
        samlAuthenticationFailureHandler.setAllowSessionCreation(false);

        return samlAuthenticationFailureHandler;
    }

    /**
     * A SAML 4 authentication provider that only accepts responses to an AuthnRequest
     * this portal sent in the same session: the response validator runs the default
     * validation (the InResponseTo ID checked against the saved AuthnRequest, here and in
     * SubjectConfirmation > SubjectConfirmationData @InResponseTo), and refuses a
     * response without InResponseTo, i.e. one the identity provider sent unrequested.
     */
    @Bean
    public OpenSaml4AuthenticationProvider openSaml4AuthenticationProvider() {
        OpenSaml4AuthenticationProvider authenticationProvider = new OpenSaml4AuthenticationProvider();
        // Assertions are checked by the portal's own validator; responses are checked by the
        // lambda below.
        authenticationProvider.setAssertionValidator(OpenSaml401AssertionValidator.createDefaultAssertionValidator());

        authenticationProvider.setResponseValidator(responseToken -> {
            Converter<OpenSaml4AuthenticationProvider.ResponseToken, Saml2ResponseValidatorResult> delegate =
                OpenSaml4AuthenticationProvider.createDefaultResponseValidator();

            // The default checks run first, so their errors are never lost, whatever the
            // InResponseTo outcome.
            var result = delegate.convert(responseToken);

            // A null, empty or whitespace-only InResponseTo fails this check; any text passes it,
            // and the default result is returned unchanged.
            if (StringUtils.hasText(responseToken.getResponse().getInResponseTo())) {
                return result;
            }

            // concat keeps every error the default check already found and appends this one. For
            // example, a response with a bad signature and no InResponseTo is rejected with both
            // errors.
            return result.concat(new Saml2Error(Saml2ErrorCodes.INVALID_IN_RESPONSE_TO,
                "SAML response [" + responseToken.getResponse().getID() + "] answers no AuthnRequest of this portal"));
        });

        return authenticationProvider;
    }
}
