/*
 * Request body listing application ids whose discovery should be switched on or off. Bean
 * validation rejects a request unless at least one list has entries.
 */
package portal.domain.discovery;

import jakarta.validation.constraints.AssertTrue;

import java.util.List;

import org.springframework.util.CollectionUtils;

public class DiscoveryApplicationSettings {

	private List<Integer> applicationIdsToEnable;
	private List<Integer> applicationIdsToDisable;
	
	@AssertTrue
	public boolean isValid() {
		return !CollectionUtils.isEmpty(applicationIdsToEnable)
			|| !CollectionUtils.isEmpty(applicationIdsToDisable); 
	}

	public List<Integer> getApplicationIdsToEnable() {
		return applicationIdsToEnable;
	}

	public void setApplicationIdsToEnable(List<Integer> applicationIdsToEnable) {
		this.applicationIdsToEnable = applicationIdsToEnable;
	}

	public List<Integer> getApplicationIdsToDisable() {
		return applicationIdsToDisable;
	}

	public void setApplicationIdsToDisable(List<Integer> applicationIdsToDisable) {
		this.applicationIdsToDisable = applicationIdsToDisable;
	}

    /**
     * Prints both lists, including null ones, for logging.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[applicationIdsToEnable=").append(applicationIdsToEnable);
        sb.append(", applicationIdsToDisable=").append(applicationIdsToDisable);
        sb.append("]");
        return sb.toString();
    }
	
}
