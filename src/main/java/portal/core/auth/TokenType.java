/*
 * Lists the single-purpose token kinds with their lifetimes; JwtService stores the constant's name
 * in the emt claim and DecodedJwt reads it back with valueOf, so renaming a constant breaks tokens
 * already issued.
 */
package portal.core.auth;

import java.time.temporal.ChronoUnit;

public enum TokenType {
    EVENT_ALERT(ChronoUnit.DAYS, 30),
    FORGOT_PASSWORD(ChronoUnit.MINUTES, 30),
    INVALID_PASSWORD(ChronoUnit.MINUTES, 5),
    SET_PASSWORD(ChronoUnit.DAYS, 7),
    UNLOCK_ACCOUNT(ChronoUnit.MINUTES, 5);

    private final ChronoUnit unit;
    private final long value;

    TokenType(ChronoUnit unit, long value) {
        this.unit = unit;
        this.value = value;
    }

    public ChronoUnit getUnit() {
        return unit;
    }

    public long getValue() {
        return value;
    }
}
