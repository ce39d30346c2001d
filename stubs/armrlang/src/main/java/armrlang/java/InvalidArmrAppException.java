// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java;

/** The text is well-formed but does not describe a valid ARMR app (unknown key or name, wrong kind of value, missing key). */
public class InvalidArmrAppException extends RuntimeException {
  public InvalidArmrAppException(String message) { super(message); }
}
