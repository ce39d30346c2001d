// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrObject;

public enum ArmrActionTarget implements ArmrObject { HTTP_RESPONSE, HTTP_SESSION, CONNECTION }
