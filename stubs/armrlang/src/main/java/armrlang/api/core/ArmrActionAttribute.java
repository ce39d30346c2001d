// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrObject;

public enum ArmrActionAttribute implements ArmrObject { NEW_RESPONSE, SET_HEADER, REGENERATE_ID, CLOSE }
