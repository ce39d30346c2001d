/*
 * Immutable UI settings record serialized to JSON, leaving out null string fields.
 */
package portal.domain.systemsetting;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record UiConfigSettings(boolean isMultiTenantMode, boolean isLdapEnabled, String apiVersion, String theme) {
}
