package portal.domain.cve;

import java.util.Optional;

/**
 * Handles the lookup of CVEs by name from a local store.
 */
public interface CveLookup {

    /**
     * Lookup and return the CVE matching the given name
     *
     * @param input the CVE name to search for
     * @return the CVE if found or an empty {@link Optional}
     */
    public Optional<Cve> findCveByName(String input);

}
