package portal.domain.systemsetting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.function.Consumer;

/**
 * Password, token and login settings. Periods: password ones in days, token ones in minutes.
 */
public class SecuritySettings {

    private PasswordValidation passwordValidation;
    private Integer passwordExpirationPeriod;
    private Integer passwordExpirationReminderPeriod;
    private Integer uniquePasswordHistoryCount;
    private Integer absoluteTokenTimeoutPeriod;
    private Integer idleTokenTimeoutPeriod;
    private LoginProtection loginProtection;
    private Boolean mfaEnabled;

    private SecuritySettings() {}

    private SecuritySettings(Builder builder) {
        this.passwordValidation = builder.passwordValidation;
        this.passwordExpirationPeriod = builder.passwordExpirationPeriod;
        this.passwordExpirationReminderPeriod = builder.passwordExpirationReminderPeriod;
        this.uniquePasswordHistoryCount = builder.uniquePasswordHistoryCount;
        this.absoluteTokenTimeoutPeriod = builder.absoluteTokenTimeoutPeriod;
        this.idleTokenTimeoutPeriod = builder.idleTokenTimeoutPeriod;
        this.loginProtection = builder.loginProtection;
        this.mfaEnabled = builder.mfaEnabled;
    }

    public PasswordValidation getPasswordValidation() {
        return passwordValidation;
    }

    public Integer getPasswordExpirationPeriod() {
        return passwordExpirationPeriod;
    }

    public Integer getPasswordExpirationReminderPeriod() {
        return passwordExpirationReminderPeriod;
    }

    public Integer getUniquePasswordHistoryCount() {
        return uniquePasswordHistoryCount;
    }

    public Integer getAbsoluteTokenTimeoutPeriod() {
        return absoluteTokenTimeoutPeriod;
    }

    public Integer getIdleTokenTimeoutPeriod() {
        return idleTokenTimeoutPeriod;
    }

    public LoginProtection getLoginProtection() {
        return loginProtection;
    }

    @JsonProperty("mfaEnabled")
    public Boolean isMfaEnabled() {
        return mfaEnabled;
    }

    @Override
    public String toString() {
        return "SecuritySettings[" + passwordValidation + ", passwordExpirationPeriod=" + passwordExpirationPeriod
                + ", passwordExpirationReminderPeriod=" + passwordExpirationReminderPeriod
                + ", uniquePasswordHistoryCount=" + uniquePasswordHistoryCount
                + ", absoluteTokenTimeoutPeriod=" + absoluteTokenTimeoutPeriod
                + ", idleTokenTimeoutPeriod=" + idleTokenTimeoutPeriod + ", " + loginProtection
                + ", mfaEnabled=" + mfaEnabled + "]";
    }

    public static class Builder {
        private final PasswordValidation passwordValidation;
        public Integer passwordExpirationPeriod;
        public Integer passwordExpirationReminderPeriod;
        public Integer uniquePasswordHistoryCount;
        public Integer absoluteTokenTimeoutPeriod;
        public Integer idleTokenTimeoutPeriod;
        public LoginProtection loginProtection;
        public Boolean mfaEnabled;

        public Builder(PasswordValidation passwordValidation) {
            this.passwordValidation = passwordValidation;
        }

        public Builder with(Consumer<Builder> builderFunction) {
            builderFunction.accept(this);
            return this;
        }

        public SecuritySettings build() {
            return new SecuritySettings(this);
        }
    }
}
