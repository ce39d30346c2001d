/*
 * Builds SAML relying-party registrations on demand from identity-provider metadata stored per
 * provider and looked up by registration id. The constructor can load an X.509 certificate and a
 * PKCS#8 RSA private key from configured resources. When both are present, each registration gets
 * decryption and signing credentials built from that pair. Entity id and assertion consumer URLs
 * use the configured base URL, or the {baseUrl} placeholder when it is unset, with
 * {registrationId} left as a template variable.
 */
package portal.core.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.security.converter.RsaKeyConverters;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.stereotype.Component;

import portal.domain.saml.SamlProvider;
import portal.domain.saml.SamlProviderService;

@Component
public class DatabaseRelyingPartyRegistrationRepository implements RelyingPartyRegistrationRepository {

	@Autowired
	private SamlProviderService samlProviderService;

	@Value("${portal.ui.baseUrl:#{null}}")
	private String baseUrl;

	/**
	 * Both stay null unless configured, and credentials are attached only when both are set.
	 */
	private X509Certificate certificate;
	private PrivateKey privateKey;

	private DatabaseRelyingPartyRegistrationRepository(
			@Value("${portal.security.authentication.saml.relyingparty.certificate:#{null}}") Resource certificateResource,
			@Value("${portal.security.authentication.saml.relyingparty.private-key:#{null}}") Resource privateKeyResource)
			throws IOException, CertificateException {

		if(certificateResource != null) {
			// A file that does not parse as X.509 makes the constructor throw
			// CertificateException, which fails bean creation.
			InputStream is = certificateResource.getInputStream();
			this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		}

		if(privateKeyResource != null) {
			InputStream is = privateKeyResource.getInputStream();
			// The key must be PKCS#8-encoded RSA.
			this.privateKey = RsaKeyConverters.pkcs8().convert(is);
		}
	}

	@Override
	public RelyingPartyRegistration findByRegistrationId(String registrationId) {
		Optional<SamlProvider> provider = samlProviderService.findByObfuscatedToken(registrationId);
		// Returning null tells the caller that the registration id is unknown.
		if (provider.isEmpty()) {
			return null;
		}

		// The stored metadata text is turned into bytes with the platform default charset.
		RelyingPartyRegistration.Builder builder = RelyingPartyRegistrations
				.fromMetadata(new ByteArrayInputStream(provider.get().getMetadata().getBytes()))
				.assertionConsumerServiceLocation(this.ssoUrl())
				.entityId(this.entityId())
				.registrationId(registrationId);

		// If only one of the two is configured, the registration is built with no signing or
		// decryption credentials.
		if(this.certificate != null && this.privateKey != null) {
			builder
				.decryptionX509Credentials(c -> c.add(this.decryptionCredential()))
				.signingX509Credentials(credentials -> credentials.add(this.signingCredentials()));
		}

		return builder.build();
	}

	private String entityId() {
		if(this.baseUrl == null) {
			// Placeholders such as {baseUrl} and {registrationId} are resolved per request by
			// Spring Security's SAML support.
			return "{baseUrl}/saml2/{registrationId}";
		}
		return this.baseUrl + "/saml2/{registrationId}";
	}

	private String ssoUrl() {
		if(this.baseUrl == null) {
			return "{baseUrl}/saml2/sso/{registrationId}";
		}
		return this.baseUrl + "/saml2/sso/{registrationId}";
	}

	private Saml2X509Credential signingCredentials() {
		return Saml2X509Credential.signing(this.privateKey, this.certificate);
	}

	private Saml2X509Credential decryptionCredential() {
		return Saml2X509Credential.decryption(this.privateKey, this.certificate);
	}

}
