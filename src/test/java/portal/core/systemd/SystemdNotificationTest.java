/*
 * Checks that SystemdNotification, once the application is ready, sends its readiness and a status
 * line to the unix datagram socket named by NOTIFY_SOCKET, and that a missing socket does not stop
 * it. The test binds that socket itself through libc, points the variable at it and drains what
 * arrives. It creates /run/systemd/system if absent, the directory that marks a systemd boot. The
 * finally block restores the environment, closes the socket and removes the directory only if the
 * test made it.
 */
package portal.core.systemd;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import portal.ApiTestSupport;

class SystemdNotificationTest extends ApiTestSupport {

    /** The C library, for the unix datagram socket systemd listens on and for the process environment libsystemd reads. */
    interface LibC extends Library {
        /**
         * Loaded once, when the interface is first used; every call below goes straight to the
         * native C function.
         */
        LibC C = Native.load("c", LibC.class);

        int socket(int domain, int type, int protocol);

        int bind(int fd, byte[] address, int length);

        long recv(int fd, byte[] buffer, long length, int flags);

        int close(int fd);

        int setenv(String name, String value, int overwrite);

        int unsetenv(String name);
    }

    @Test
    void whenReadyTheProgramSendsReadyAndItsStatusToTheNotifySocket() throws Exception {
        Path systemd = Path.of("/run/systemd/system");
        // Recorded before createDirectories so that cleanup deletes the directory only when this
        // test created it.
        boolean created = !Files.isDirectory(systemd);
        Files.createDirectories(systemd);
        String socket = Files.createTempDirectory("notify").resolve("notify.sock").toString();
        int fd = LibC.C.socket(1, 2, 0); // AF_UNIX, SOCK_DGRAM
        // Two bytes of address family, then the path, then one zero byte as its terminator: a
        // 20-character path gives 2 + 20 + 1 = 23 bytes. The copy assumes the path has one byte
        // per character.
        byte[] address = new byte[socket.length() + 3]; // sockaddr_un: family 1, then the path
        address[0] = 1;
        System.arraycopy(socket.getBytes(), 0, address, 2, socket.length());
        assertThat(LibC.C.bind(fd, address, address.length)).isZero();
        // Set both in the native process environment, which libc readers see, and as a Java system
        // property, so either way of reading it finds the socket.
        LibC.C.setenv("NOTIFY_SOCKET", socket, 1);
        System.setProperty("NOTIFY_SOCKET", socket);
        try {
            new SystemdNotification().applicationReady();
            List<String> received = new ArrayList<>();
            byte[] buffer = new byte[256];
            // With the non-blocking flag, recv returns -1 once the queue is empty instead of
            // waiting, which ends the loop; each datagram becomes one string.
            for (long length; (length = LibC.C.recv(fd, buffer, buffer.length, 0x40)) > 0; ) { // MSG_DONTWAIT
                received.add(new String(buffer, 0, (int) length));
            }
            // Two separate datagrams are expected, in this order, not one combined message.
            assertThat(received).containsExactly("READY=1", "STATUS=Portal is ready!");

            LibC.C.setenv("NOTIFY_SOCKET", socket + ".missing", 1); // logged; the start goes on
            // Must return normally even though nothing is bound at the changed path.
            new SystemdNotification().applicationReady();
        } finally {
            // Cleared in both places so later tests in the same JVM do not send notifications to a
            // closed socket.
            LibC.C.unsetenv("NOTIFY_SOCKET");
            System.clearProperty("NOTIFY_SOCKET");
            LibC.C.close(fd);
            if (created) {
                Files.delete(systemd);
            }
        }
    }
}
