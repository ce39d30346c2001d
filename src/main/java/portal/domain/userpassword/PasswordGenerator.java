/*
 * Builds random 32-character passwords from upper-case letters, lower-case letters and digits,
 * using SecureRandom for every draw.
 */
package portal.domain.userpassword;

import java.security.SecureRandom;

import org.springframework.stereotype.Component;

/**
 * Generates random passwords, e.g. for agent accounts.
 */
@Component
public class PasswordGenerator {

    static final int PASSWORD_LENGTH = 32;
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    private static final String ALL = UPPER + LOWER + DIGITS;

    private final SecureRandom random = new SecureRandom();

    public String generateRandomPassword() {
        char[] password = new char[PASSWORD_LENGTH];
        // at least one character of each class
        password[0] = randomChar(UPPER);
        password[1] = randomChar(LOWER);
        password[2] = randomChar(DIGITS);
        // The remaining 29 positions draw from all 62 characters of ALL.
        for (int i = 3; i < password.length; i++) {
            password[i] = randomChar(ALL);
        }
        // A Fisher-Yates shuffle moves the three guaranteed characters to random positions.
        // Without it, every password would start with upper, lower, digit.
        for (int i = password.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char tmp = password[i];
            password[i] = password[j];
            password[j] = tmp;
        }
        return new String(password);
    }

    private char randomChar(String chars) {
        return chars.charAt(random.nextInt(chars.length()));
    }
}
