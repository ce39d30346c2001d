/*
 * Holds the optional application id used to narrow the webhook listing; null means no filter.
 */
package portal.domain.webhook;

public class WebhookFilter {

    private Integer applicationId;

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }
}
