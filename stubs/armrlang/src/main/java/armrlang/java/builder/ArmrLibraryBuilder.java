// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.library.ArmrLibrary;

public class ArmrLibraryBuilder extends ArmrRuleBuilder<ArmrLibraryBuilder, ArmrLibrary> {
  public ArmrLibraryBuilder() { super(ArmrLibrary::new); }

  public ArmrLibraryBuilder addLibraryList(ArmrList l) { return set("libraries", l); }
}
