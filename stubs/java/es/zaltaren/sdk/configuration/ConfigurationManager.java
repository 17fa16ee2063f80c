// Stands in for the indoor positioning SDK's configuration: the sign-in with the account the app
// gets from its server (any non-empty user and password are accepted here).
package es.zaltaren.sdk.configuration;

public class ConfigurationManager {
    private String user;

    public boolean setApiKey(String user, String password) {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) return false;
        this.user = user;
        return true;
    }

    public String getUser() {
        return user;
    }
}
