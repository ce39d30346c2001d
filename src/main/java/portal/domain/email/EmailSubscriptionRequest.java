package portal.domain.email;

import jakarta.validation.constraints.NotBlank;

/**
 * Subscribes or unsubscribes the user named by an obfuscated token (from an e-mail link) to event alert e-mails.
 */
public class EmailSubscriptionRequest {

    @NotBlank
    private String token;

    /**
     * Primitive, so a body without this field reads as false, meaning unsubscribe.
     */
    private boolean subscribeRequest;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isSubscribeRequest() {
        return subscribeRequest;
    }

    public void setSubscribeRequest(boolean subscribeRequest) {
        this.subscribeRequest = subscribeRequest;
    }
}
