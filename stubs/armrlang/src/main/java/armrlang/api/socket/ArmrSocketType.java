// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.socket;

public enum ArmrSocketType { CLIENT, SERVER }
