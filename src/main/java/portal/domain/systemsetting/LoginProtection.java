package portal.domain.systemsetting;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Brute force protection: after maxAttempts failed logins the account is locked for lockoutDuration minutes.
 */
public class LoginProtection {

    private Boolean enabled;
    private Integer maxAttempts;
    private Integer lockoutDuration;

    private LoginProtection() {}

    public LoginProtection(Boolean enabled, Integer maxAttempts, Integer lockoutDuration) {
        this.enabled = enabled;
        this.maxAttempts = maxAttempts;
        this.lockoutDuration = lockoutDuration;
    }

    @JsonProperty("enabled")
    public Boolean isEnabled() {
        return enabled;
    }

    public Integer getMaxAttempts() {
        return maxAttempts;
    }

    public Integer getLockoutDuration() {
        return lockoutDuration;
    }

    @Override
    public String toString() {
        return "LoginProtection[enabled=" + enabled + ", maxAttempts=" + maxAttempts
                + ", lockoutDuration=" + lockoutDuration + "]";
    }
}
