/*
 * Parses and formats the two date strings of the signing scheme as UTC Instants, turns malformed
 * or null input into SignatureException, and compares instants by their UTC calendar day.
 */
package portal.domain.agent.auth;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import portal.core.exception.SignatureException;

/**
 * Dates of the signing scheme, all UTC: credential date {@code yyyyMMdd}, request date {@code yyyyMMdd'T'HHmmss'Z'}.
 */
public final class SignatureDateTimeUtil {

    /**
     * The UTC zone lets these formatters print an Instant and lets a parsed date-time resolve to
     * one.
     */
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private SignatureDateTimeUtil() {}

    public static Instant parseDateString(String date) throws SignatureException {
        try {
            // The credential date maps to midnight UTC at the start of that day.
            return LocalDate.parse(date, DATE_FORMAT).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (DateTimeParseException | NullPointerException exception) {
            throw new SignatureException("Invalid credential date: " + date);
        }
    }

    public static Instant parseDateTimeString(String dateTime) throws SignatureException {
        try {
            return DATE_TIME_FORMAT.parse(dateTime, Instant::from);
        } catch (DateTimeParseException | NullPointerException exception) {
            throw new SignatureException("Invalid request date: " + dateTime);
        }
    }

    public static String formatDate(Instant instant) {
        return DATE_FORMAT.format(instant);
    }

    public static String formatDateTime(Instant instant) {
        return DATE_TIME_FORMAT.format(instant);
    }

    public static boolean isSameDay(Instant first, Instant second) {
        // Compares UTC calendar dates only, so 23:59:59Z and the 00:00:00Z one second later are
        // different days, while 00:00:00Z and 23:59:59Z of the same date match.
        return formatDate(first).equals(formatDate(second));
    }
}
