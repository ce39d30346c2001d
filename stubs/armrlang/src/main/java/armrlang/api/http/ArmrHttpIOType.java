// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.http;

import armrlang.api.ArmrObject;

public enum ArmrHttpIOType implements ArmrObject { REQUEST, RESPONSE }
