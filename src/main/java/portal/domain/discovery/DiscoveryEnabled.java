/*
 * Discovery switch values: INHERITED, as opposed to the explicit DISABLED and ENABLED.
 */
package portal.domain.discovery;

public enum DiscoveryEnabled {
	
	INHERITED,
	DISABLED,
	ENABLED

}
