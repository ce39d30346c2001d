package portal.domain.login;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
class LoginTrackingService {
    /**
     * Entity field name, not column name, as required by Spring Data sorting.
     */
    private static final String SORT_ORDER = "loginAttemptDate";

    @Autowired
    private LoginTrackingRepository loginTrackingRepository;

    void logAuthenticationFailure(String username, String ipAddress) {
        loginTrackingRepository.save(new LoginTracking(username, ipAddress, false));
    }

    /**
     * Username and IP are stored as given.
     */
    void logAuthenticationSuccess(String username, String ipAddress) {
        loginTrackingRepository.save(new LoginTracking(username, ipAddress, true));
    }

    /**
     * Get a recent subset of login attempts.
     * <p>
     * Recent attempts are represented by a subset of the most recent login attempts.
     * This could be 0 to count number of attempts, newest first.
     *
     * @param username           the user account username
     * @param count              the number of recent login attempts to fetch
     * @param intervalInMinutes  the number of minutes before the current time in the past to begin fetching
     * @return A list of {@link LoginTracking} entries that filter between the "now" and "now - interval in minutes"
     */
    List<LoginTracking> findRecentLoginAttempts(String username, int count, int intervalInMinutes) {
        // PageRequest rejects a page size below 1, so count must be at least 1. Example: count 5
        // and interval 30 return up to five attempts newer than 30 minutes ago, newest first.
        return loginTrackingRepository.findByUsernameAndLoginAttemptDateGreaterThan(
            username,
            ZonedDateTime.now().minusMinutes(intervalInMinutes),
            PageRequest.of(0, count, Sort.by(Sort.Direction.DESC, SORT_ORDER))
        );
    }
}
