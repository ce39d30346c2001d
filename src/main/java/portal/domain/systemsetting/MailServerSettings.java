package portal.domain.systemsetting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.function.Consumer;

public class MailServerSettings {

    public static final MailServerSettings EMPTY = new Builder().build();

    private String host;
    private Integer port;
    private String username;
    private String password;
    private String fromName;
    private String fromAddress;
    private Boolean enabled;

    private MailServerSettings() {}

    private MailServerSettings(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.username = builder.username;
        this.password = builder.password;
        this.fromName = builder.fromName;
        this.fromAddress = builder.fromAddress;
        this.enabled = builder.enabled;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    @JsonProperty("enabled")
    public Boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "MailServerSettings[host=" + host + ", port=" + port + ", username=" + username
                + ", password=" + (password == null ? null : "******") + ", fromName=" + fromName
                + ", fromAddress=" + fromAddress + ", enabled=" + enabled + "]";
    }

    public static class Builder {
        public String host;
        public Integer port;
        public String fromAddress;
        public String username;
        public String password;
        public String fromName;
        public Boolean enabled;

        public Builder() {}

        public Builder(String host, Integer port, String fromAddress) {
            this.host = host;
            this.port = port;
            this.fromAddress = fromAddress;
        }

        public Builder with(Consumer<Builder> builderFunction) {
            builderFunction.accept(this);
            return this;
        }

        public MailServerSettings build() {
            return new MailServerSettings(this);
        }
    }
}
