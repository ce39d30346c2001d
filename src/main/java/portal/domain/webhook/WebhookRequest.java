/*
 * Request body for creating or updating a webhook, checked by Bean Validation. The URL must be
 * non-blank, the title and body keys at most 255 characters, and each param is validated through
 * @Valid. The application is given by id and may be null.
 */
package portal.domain.webhook;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;

public class WebhookRequest {

    @NotBlank
    private String url;

    private Integer applicationId;

    @Size(max = 255)
    private String titleKey;

    @Size(max = 255)
    private String bodyKey;

    /**
     * A primitive, so a body without enabled binds as false. This differs from the entity, whose
     * new instances start enabled.
     */
    private boolean enabled;

    @Valid
    private List<Param> params;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public String getBodyKey() {
        return bodyKey;
    }

    public void setBodyKey(String bodyKey) {
        this.bodyKey = bodyKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    /** One constant payload field: {"key": "...", "value": "..."}. */
    public static class Param {

        /**
         * The key must be non-blank and at most 255 characters. The value has no constraint and
         * may be null or empty.
         */
        @NotBlank
        @Size(max = 255)
        private String key;

        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
