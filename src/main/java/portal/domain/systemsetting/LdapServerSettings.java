package portal.domain.systemsetting;

public class LdapServerSettings {

    public static final LdapServerSettings EMPTY = new LdapServerSettings();

    private String url;

    public LdapServerSettings() {}

    public LdapServerSettings(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "LdapServerSettings[url=" + url + "]";
    }
}
