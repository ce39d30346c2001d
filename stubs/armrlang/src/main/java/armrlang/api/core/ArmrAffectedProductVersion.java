// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.*;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArmrAffectedProductVersion extends ArmrList {
  public static final ArmrRecord.Conv CONV = (k, v) -> v instanceof ArmrAffectedProductVersion ? v
      : new ArmrAffectedProductVersion(((ArmrList) ArmrRecord.each(ArmrRecord.rec(Range.class, Range::new)).apply(k, v)).items());

  public ArmrAffectedProductVersion(List<? extends ArmrObject> ranges) { super(ranges); }

  public RangeIterator getRangeIterator() {
    Iterator<ArmrObject> it = items().iterator();
    return new RangeIterator() {
      public ArmrBoolean hasNext() { return ArmrBoolean.of(it.hasNext()); }
      public Range next() { return (Range) it.next(); }
    };
  }

  public interface RangeIterator {
    ArmrBoolean hasNext();
    Range next();
  }

  public static final class Range extends ArmrRecord {
    public Range(Map<String, ? extends ArmrObject> raw) { super(raw, "from*", S, "to*", S); }

    public ArmrString getFrom() { return get("from"); }
    public ArmrString getTo() { return get("to"); }
  }
}
