/*
 * Pairs an Application with an ApplicationKey in final fields set once by the constructor; the
 * class only stores the two references and returns them.
 */
package portal.domain.notification;

import portal.domain.application.Application;
import portal.domain.application.ApplicationKey;

public class ApplicationKeyNotification {

    private final Application application;
    private final ApplicationKey applicationKey;

    public ApplicationKeyNotification(Application application, ApplicationKey applicationKey) {
        this.application = application;
        this.applicationKey = applicationKey;
    }

    public Application getApplication() {
        return application;
    }

    public ApplicationKey getApplicationKey() {
        return applicationKey;
    }
}
