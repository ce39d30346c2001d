package portal.core.config;

public final class Constants {

    private Constants() {
    }

    public static final class Elasticsearch {
        public static final class Event {
            public static final class IndexName {
                public static final String DATE_DAY_PATTERN = "yyyy.MM.dd";
                public static final String DATE_MONTH_PATTERN = "yyyy.MM";
                public static final String DATE_YEAR_PATTERN = "yyyy";
            }
        }
    }
}
