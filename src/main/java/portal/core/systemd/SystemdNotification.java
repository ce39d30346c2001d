/*
 * Sends systemd readiness and status messages through the native sd_notify call once the Spring
 * application has fully started. When ApplicationReadyEvent fires, applicationReady checks three
 * things: a Linux os.name, a real /run/systemd/system directory, and a NOTIFY_SOCKET value from
 * the environment or a system property. Only when all three hold does it send READY=1 and then a
 * STATUS line. The bean is not created under the test or dev profiles. Errors from loading the
 * library or sending are logged and not rethrown, so startup goes on.
 */
package portal.core.systemd;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Profile("!test & !dev")
public class SystemdNotification {
  private static final Logger LOG = LoggerFactory.getLogger(SystemdNotification.class);

  private static final String SYSTEMD_LOCATION = "/run/systemd/system";
  private static final String NOTIFY_SOCKET = "NOTIFY_SOCKET";
  private static final String SYSTEMD = "systemd";
  private static final String READY = "READY=1";
  private static final String STATUS = "STATUS=%s";

  interface SystemD extends Library {
    /**
     * The library loads on first use of INSTANCE, which happens inside notify's try block, so a
     * load failure is caught and logged there.
     */
    SystemD INSTANCE = Native.load(SYSTEMD, SystemD.class);

    int sd_notify(int unsetEnvironment, String state);
  }

  @EventListener(ApplicationReadyEvent.class)
  public void applicationReady() {
    // The environment variable wins; the system property is used only when the variable is absent.
    String socketName = System.getenv(NOTIFY_SOCKET) != null ?
            System.getenv(NOTIFY_SOCKET) :
            System.getProperty(NOTIFY_SOCKET);
    LOG.info("systemd notification, isLinux: {}, isSystemdRunning: {}, NOTIFY_SOCKET: {}",
            isLinux(), isSystemdRunning(), socketName);

    if (isLinux() && isSystemdRunning() && socketName != null) {
      LOG.info("Notifying systemd that application is ready!");

      this.ready();
      this.status("Portal is ready!");
    } else {
      LOG.info("Not attempting systemd notification");
    }
  }

  private boolean isSystemdRunning() {
    // NOFOLLOW_LINKS means a symlink at this path does not count as systemd running.
    return Files.isDirectory(Paths.get(SYSTEMD_LOCATION), LinkOption.NOFOLLOW_LINKS);
  }

  private boolean isLinux() {
    return System.getProperty("os.name").toLowerCase().startsWith("linux");
  }

  private void ready() {
    this.notify(READY);
  }

  private void status(String status) {
    this.notify(String.format(STATUS, status));
  }

  private void notify(String message) {
    try {
      // The first argument 0 leaves NOTIFY_SOCKET in the environment, so the STATUS message sent
      // after READY can still find the socket.
      int returnCode = SystemD.INSTANCE.sd_notify(0, message);

      // A negative result is an error code. Zero means nothing was sent, and it is not treated as
      // a failure.
      if (returnCode < 0) {
        throw new IllegalStateException(String.format("sd_notify returned %d", returnCode));
      }
    } catch (Throwable t) {
      LOG.error("Unable to send systemd notification", t);
    }
  }
}
