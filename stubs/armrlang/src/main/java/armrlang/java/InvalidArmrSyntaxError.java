// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java;

/** The text is not well-formed ARMR (lexical or grammar error); unchecked despite its name. */
public class InvalidArmrSyntaxError extends RuntimeException {
  public InvalidArmrSyntaxError(String message) { super(message); }
}
