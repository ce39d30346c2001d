/*
 * Spring Data JPA repository for SamlProvider keyed by Integer id, with derived queries for a
 * case-insensitive name match and for enabled providers.
 */
package portal.domain.saml;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SamlProviderRepository extends JpaRepository<SamlProvider, Integer> {

    Optional<SamlProvider> findOneByNameIgnoreCase(String name);

    List<SamlProvider> findAllByEnabledTrue();

}
