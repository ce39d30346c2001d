package portal.domain.saml;

import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import portal.domain.BaseEntity;
import portal.domain.Views;

/**
 * A SAML identity provider, configured from its metadata XML. The transient token is the obfuscated
 * registration id that the login page uses (/saml2/authenticate/{token}).
 */
@Entity
@Table(name = "saml_provider")
public class SamlProvider extends BaseEntity<Integer> {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "saml_provider_seq_gen")
    @SequenceGenerator(name = "saml_provider_seq_gen", sequenceName = "saml_provider_saml_provider_id_seq", allocationSize = 1)
    @Column(name = "saml_provider_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    @JsonView(Views.Restricted.class)
    private String name;

    @JsonView(Views.Detailed.class)
    private String metadata;

    private Boolean enabled = Boolean.TRUE;

    @Transient
    @JsonView(Views.Restricted.class)
    private String token;

    public SamlProvider() {
    }

    public SamlProvider(SamlProviderRequest request) {
        this.name = request.getName();
        this.metadata = request.getMetadata();
        this.enabled = !Boolean.FALSE.equals(request.isEnabled());
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMetadata() {
        return metadata;
    }

    @JsonView(Views.Restricted.class)
    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toStringHook() {
        return ", name=" + name;
    }
}
