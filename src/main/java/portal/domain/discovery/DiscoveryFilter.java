/*
 * Adds nothing to AbstractDocumentFilter, which supplies the instance ids, application ids and
 * search text.
 */
package portal.domain.discovery;

import portal.domain.AbstractDocumentFilter;

public class DiscoveryFilter extends AbstractDocumentFilter {

}
