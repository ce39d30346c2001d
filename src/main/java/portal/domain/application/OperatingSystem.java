/*
 * Names three operating systems as plain constants with no extra data.
 */
package portal.domain.application;

public enum OperatingSystem {

    LINUX,
    SOLARIS,
    WINDOWS

}
