package portal.core.config;

import armrlang.api.core.ArmrVersion;
import armrlang.java.ArmrPrimitives;

public final class Constants {

    private Constants() {
    }

    public static final class Elasticsearch {
        public static final class Event {
            public static final class IndexName {
                /**
                 * DateTimeFormatter patterns used as suffixes of day, month and year event index
                 * names.
                 */
                public static final String DATE_DAY_PATTERN = "yyyy.MM.dd";
                public static final String DATE_MONTH_PATTERN = "yyyy.MM";
                public static final String DATE_YEAR_PATTERN = "yyyy";
            }
        }
    }

    public static final class Armr {
        /** Mod and rule names feed comma-separated filters (EventFilter mods/rules), so a comma cannot be part of a name. */
        public static final String INVALID_NAME_CHARACTER = ",";
        /**
         * These bounds are concatenated into ErrorMessages.ARMR_INVALID_VERSION at class
         * initialisation, so the message follows any change here.
         */
        public static final ArmrVersion MIN_ARMR_VERSION = ArmrPrimitives.newArmrVersion(1, 0);
        public static final ArmrVersion MAX_ARMR_VERSION = ArmrPrimitives.newArmrVersion(1, 9);

        private Armr() {
        }
    }

    public static final class ErrorMessages {
        /** Used as a String.format pattern without arguments: it must not contain '%'. */
        public static final String ARMR_INVALID_VERSION = "Unsupported ARMR version. The required version must be between "
                + Armr.MIN_ARMR_VERSION + " and " + Armr.MAX_ARMR_VERSION + ".";

        private ErrorMessages() {
        }
    }
}
