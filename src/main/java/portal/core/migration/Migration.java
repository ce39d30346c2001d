/*
 * A named data migration; the name is what gets recorded as the latest one run.
 */
package portal.core.migration;

interface Migration {
	void migrate();
	String getName();
}
