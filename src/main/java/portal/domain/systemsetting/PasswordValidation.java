package portal.domain.systemsetting;

public class PasswordValidation {

    private PasswordValidationType passwordValidationType;
    private Integer minPasswordLength;
    private Boolean passwordUppercaseRequired;
    private Boolean passwordLowercaseRequired;
    private Boolean passwordNumericRequired;
    private Boolean passwordSpecialRequired;
    private String passwordRegEx;

    private PasswordValidation() {}

    public PasswordValidation(PasswordValidationType passwordValidationType, Integer minPasswordLength,
            Boolean passwordUppercaseRequired, Boolean passwordLowercaseRequired, Boolean passwordNumericRequired,
            Boolean passwordSpecialRequired) {
        this.passwordValidationType = passwordValidationType;
        this.minPasswordLength = minPasswordLength;
        this.passwordUppercaseRequired = passwordUppercaseRequired;
        this.passwordLowercaseRequired = passwordLowercaseRequired;
        this.passwordNumericRequired = passwordNumericRequired;
        this.passwordSpecialRequired = passwordSpecialRequired;
    }

    public PasswordValidationType getPasswordValidationType() {
        return passwordValidationType;
    }

    public Integer getMinPasswordLength() {
        return minPasswordLength;
    }

    public Boolean getPasswordUppercaseRequired() {
        return passwordUppercaseRequired;
    }

    public Boolean getPasswordLowercaseRequired() {
        return passwordLowercaseRequired;
    }

    public Boolean getPasswordNumericRequired() {
        return passwordNumericRequired;
    }

    public Boolean getPasswordSpecialRequired() {
        return passwordSpecialRequired;
    }

    public String getPasswordRegEx() {
        return passwordRegEx;
    }

    public void setPasswordRegEx(String passwordRegEx) {
        this.passwordRegEx = passwordRegEx;
    }

    @Override
    public String toString() {
        return "PasswordValidation[type=" + passwordValidationType + ", minLength=" + minPasswordLength
                + ", uppercase=" + passwordUppercaseRequired + ", lowercase=" + passwordLowercaseRequired
                + ", numeric=" + passwordNumericRequired + ", special=" + passwordSpecialRequired
                + ", regEx=" + passwordRegEx + "]";
    }
}
