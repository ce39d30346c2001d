// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrObject;
import armrlang.api.ArmrRecord;
import java.util.Map;

public class ArmrMetadata extends ArmrRecord {
  public static final Conv CONV = rec(ArmrMetadata.class, ArmrMetadata::new);

  public ArmrMetadata(Map<String, ? extends ArmrObject> raw) {
    super(raw, "cvss", rec(ArmrCvss.class, ArmrCvss::new), "affected_versions", ArmrAffectedProductVersion.CONV, "?", ANY);
  }

  public ArmrObjectIterator getObjectIterator() { return named().getObjectIterator(); }
}
