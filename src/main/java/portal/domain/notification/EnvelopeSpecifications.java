/*
 * Builds JPA criteria conditions on Envelope from a NotificationFilter. buildWhereClause always
 * includes the subscriber condition and ANDs in one condition for each filter field that is
 * supplied. Each helper returns null for an absent or empty value, and Spring Data's Specification
 * composition skips null parts, so omitted fields do not narrow the query. Date bounds cover whole
 * days in the server's default time zone.
 */
package portal.domain.notification;

import armrlang.api.core.ArmrSeverity;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.domain.Specification;

import portal.domain.useraccount.UserAccount;

public class EnvelopeSpecifications {

    /**
     * With only viewed=false supplied, the result is subscriber.id = loggedUser.id AND viewed =
     * false.
     */
    public static Specification<Envelope> buildWhereClause(NotificationFilter filter, UserAccount loggedUser) {
        return Specification.where(subscriberIdIs(loggedUser.getId()))
                .and(viewedIs(filter.getViewed()))
                .and(typeIn(filter.getTypes()))
                .and(creationDateGreaterThanOrEqualTo(filter.getFromDate()))
                .and(creationDateLessThanOrEqualTo(filter.getToDate()))
                .and(notificationsIn(filter.getNotifications()))
                .and(notificationSeverityIn(filter.getSeverities()));
    }

    public static Specification<Envelope> subscriberIdIs(Integer subscriberId) {
        return new Specification<Envelope>() {
            @Override
            public Predicate toPredicate(Root<Envelope> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                Expression<Integer> subscriberIdExpression = root.get("subscriber").get("id");
                return cb.equal(subscriberIdExpression, subscriberId);
            }
        };
    }

    public static Specification<Envelope> viewedIs(Optional<Boolean> viewed) {
        // An empty Optional lets both read and unread envelopes match.
        if (viewed.isEmpty()) {
            return null;
        }
        return new Specification<Envelope>() {
            @Override
            public Predicate toPredicate(Root<Envelope> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                Expression<Boolean> viewedExpression = root.get("viewed");
                return cb.equal(viewedExpression, viewed.get());
            }
        };
    }

    public static Specification<Envelope> typeIn(Optional<EnumSet<NotificationType>> types) {
        // An absent set and an empty set both mean no type restriction, so an empty IN list is
        // never built.
        if (!types.isEmpty() && !types.get().isEmpty()) {
            return new Specification<Envelope>() {
                @Override
                public Predicate toPredicate(Root<Envelope> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    // The path through notification joins the Notification entity, so the
                    // condition tests a field of the linked notification.
                    Expression<NotificationType> typeExpression = root.get("notification").get("type");
                    return typeExpression.in(types.get());
                }
            };
        }
        return null;
    }

    private static Specification<Envelope> creationDateGreaterThanOrEqualTo(Optional<LocalDate> fromDate) {
        if (fromDate.isEmpty()) {
            return null;
        }
        return new Specification<Envelope>() {
            @Override
            public Predicate toPredicate(Root<Envelope> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                Expression<ZonedDateTime> creationDateExpression = root.get("notification").get("creationDate");
                // Inclusive lower bound at the midnight that starts fromDate, so notifications
                // created at any time that day match.
                return cb.greaterThanOrEqualTo(creationDateExpression,
                        cb.literal(midnightOfDate(fromDate.get())));
            }
        };
    }

    private static ZonedDateTime midnightOfDate(LocalDate date) {
        // Uses the JVM's default zone, so the same date gives different instants on servers set to
        // different zones.
        return ZonedDateTime.of(date, LocalTime.MIDNIGHT, ZoneId.systemDefault());
    }

    /**
     * With fromDate and toDate both set to day D, the range runs from D 00:00 inclusive to D+1
     * 00:00 exclusive, which is exactly that day.
     */
    private static Specification<Envelope> creationDateLessThanOrEqualTo(Optional<LocalDate> toDate) {
        if (toDate.isEmpty()) {
            return null;
        }
        return new Specification<Envelope>() {
            @Override
            public Predicate toPredicate(Root<Envelope> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                Expression<ZonedDateTime> creationDateExpression = root.get("notification").get("creationDate");
                // Upper bound is the midnight following the given day, so the whole day is included
                return cb.lessThan(creationDateExpression,
                        cb.literal(midnightOfDate(toDate.get().plusDays(1))));
            }
        };
    }

    private static Specification<Envelope> notificationsIn(List<Integer> ids) {
        // A null or empty id list removes this condition; it does not match nothing.
        if (ids == null || ids.size() == 0) {
            return null;
        }
        return new Specification<Envelope>() {
            @Override
            public Predicate toPredicate(Root<Envelope> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                Expression<Integer> notificationIdExpression = root.get("notification").get("id");
                // Matches envelopes whose notification id is in the list; duplicate ids change
                // nothing.
                return notificationIdExpression.in(ids);
            }
        };
    }

    private static Specification<Envelope> notificationSeverityIn(Optional<EnumSet<ArmrSeverity>> severities) {
        // Same rule as typeIn: absent or empty severities add no condition.
        if (!severities.isEmpty() && !severities.get().isEmpty()) {
            return new Specification<Envelope>() {
                @Override
                public Predicate toPredicate(Root<Envelope> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    Expression<ArmrSeverity> severityExpression = root.get("notification").get("severity");
                    return severityExpression.in(severities.get());
                }
            };
        }
        return null;
    }
}
