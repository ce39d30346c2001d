/*
 * Persists one row per login attempt, holding the username, source IP address, outcome, time and
 * an ignored flag. The three-argument constructor stamps the attempt with the current time and
 * starts it as not ignored. The empty constructor leaves every field unset for the persistence
 * layer.
 */
package portal.domain.login;

import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;

import portal.domain.BaseEntity;
import portal.domain.Views;

/**
 * Persistent tracking of login attempts.
 * <p>
 * These records can be viewed by an admin.
 */
@Entity
@Table(name = "login_tracking")
public class LoginTracking extends BaseEntity<Integer> {
    /**
     * Ids come from a database sequence with allocation size 1, so each insert draws the next
     * sequence value instead of a preallocated block.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "login_tracking_seq_gen")
    @SequenceGenerator(
        name = "login_tracking_seq_gen",
        sequenceName = "login_tracking_login_tracking_id_seq",
        allocationSize = 1
    )
    @Column(name = "login_tracking_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    @Column(name = "ip_address")
    private String ipAddress;

    private String username;
    private boolean success;
    /**
     * An admin unlock sets this flag on the recent attempts. When the lockout check finds any
     * ignored or successful row among them, the account counts as unlocked.
     */
    private boolean ignored;

    /**
     * Compared against now minus the lockout duration to pick recent attempts, so it decides
     * whether a row still counts toward a lockout.
     */
    @Column(name = "login_attempt_date")
    private ZonedDateTime loginAttemptDate;

    public LoginTracking() {}

    public LoginTracking(String username, String ipAddress, boolean success) {
        this.username = username;
        this.ipAddress = ipAddress;
        this.success = success;
        this.ignored = false;
        this.loginAttemptDate = ZonedDateTime.now();
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * @return true if the login attempt was a success or false if it failed
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * @return true if all previous attempts to login, not just this one, will be ignored
     */
    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public ZonedDateTime getLoginAttemptDate() {
        return loginAttemptDate;
    }

    public void setLoginAttemptDate(ZonedDateTime loginAttemptDate) {
        this.loginAttemptDate = loginAttemptDate;
    }
}
