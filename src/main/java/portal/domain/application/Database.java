/*
 * Lists the database kinds an application may target, each paired with the lowercase text used for
 * it in rules files.
 */
package portal.domain.application;

public enum Database {

    NONE("none"),
    MARIADB("mariadb"),
    MSSQL("mssql"),
    MYSQL("mysql"),
    ORACLE("oracle"),
    DB2("db2"),
    SYBASE("sybase"),
    ANY("any");

    private final String rulesFileValue;

    Database(final String rulesFileValue) {
        this.rulesFileValue = rulesFileValue;
    }

    /**
     * Matching ignores case, so "MySQL" gives MYSQL; unknown or null text returns null.
     */
    public static Database getFromString(final String value) {
        for (final var database : Database.values()) {
            if (database.rulesFileValue.equalsIgnoreCase(value)) {
                return database;
            }
        }
        return null;
    }

}
