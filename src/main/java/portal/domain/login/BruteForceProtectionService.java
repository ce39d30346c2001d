package portal.domain.login;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.domain.systemsetting.LoginProtection;

/**
 * Service for managing protection from brute force attacks.
 * <p>
 * Currently implementation:
 * <ul>
 * <li>Each login attempt is tracked in the database using the <code>LoginTrackingService</code>.
 * <li>A user is locked out if the allowed failed attempts threshold is met/exceeded.
 * <li>Currently, a user can only be unlocked manually by an administrator or automatically once the lockout
 * duration has expired.
 * <li>If an account is locked and the user only makes successful login attempts then the lockout
 * remains until a manual unlock from the admin, or until the login protection lockout duration
 * is reached (which means the user must stop making successful attempts for a period
 * of time).
 * </ul>
 */
@Service
@Transactional
public class BruteForceProtectionService {
    @Autowired
    private LoginTrackingService loginTrackingService;

    /**
     * Determine if an account is locked.
     *
     * @param loginProtection
     *            Login protection configuration to be applied
     * @return true if the account is locked, false otherwise
     */
    public boolean isAccountLocked(String username, LoginProtection loginProtection) {
        // With protection disabled no tracking rows are read and no account is ever locked.
        if (loginProtection.isEnabled()) {
            // Newest attempts first, at most maxAttempts of them, only those newer than
            // lockoutDuration minutes. Example: maxAttempts 5, lockoutDuration 30 reads the five
            // latest attempts from the last 30 minutes.
            List<LoginTracking> loginAttempts =
                loginTrackingService.findRecentLoginAttempts(
                    username,
                    loginProtection.getMaxAttempts(),
                    loginProtection.getLockoutDuration()
                );

            /*
             * If we haven't reached the allowed failed login threshold then we perform
             * another login attempt by the user.
             */
            if (loginAttempts.size() < loginProtection.getMaxAttempts().intValue()) {
                // Fewer rows than the threshold, whether failures or not, never lock.
                return false;
            }

            /*
             * If the user has reached the max failed attempts, but at least one
             * the attempts has been successful (or manually ignored by an admin),
             * then we pass the user authentication.
             *
             * In other words, if the user has successful attempts or the account has been manually unlocked
             * by an admin, then we consider the user not locked.
             */
            return !(loginAttempts.stream().anyMatch(login -> login.isSuccess() || login.isIgnored()));
        } else {
            // Unlocking while disabled does nothing, so failures stay on record for when
            // protection is enabled again.
            return false;
        }
    }

    /**
     * Manually unlock an account.
     * <p>
     * Note: Failed attempts tracking is reset to allow a new set of
     * login attempts until a lockout may occur again.
     *
     * @param loginProtection
     *            Login protection configuration to be applied
     */
    public void unlockAccount(String username, LoginProtection loginProtection) {
        // Reads the same window as isAccountLocked so that the ignored flags land on exactly the
        // rows the lock decision uses.
        if (loginProtection.isEnabled()) {
            List<LoginTracking> loginAttempts =
                loginTrackingService.findRecentLoginAttempts(
                    username,
                    loginProtection.getMaxAttempts(),
                    loginProtection.getLockoutDuration()
                );

            /*
             * Unlocking the account is accomplished by marking all the found login tracking entity
             * attempts as ignored triggering the fresh set of attempts.
             */
            loginAttempts.forEach(login -> login.setIgnored(true));
        }
    }
}
