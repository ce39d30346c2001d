// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.filesystem;

import armrlang.api.ArmrObject;

public enum ArmrFileSystemOperation implements ArmrObject { READ, WRITE, NOOP }
