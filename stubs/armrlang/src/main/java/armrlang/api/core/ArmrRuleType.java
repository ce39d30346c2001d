// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrObject;
import armrlang.api.ArmrString;
import armrlang.api.dns.ArmrDns;
import armrlang.api.filesystem.ArmrFileSystem;
import armrlang.api.http.ArmrHttp;
import armrlang.api.library.ArmrLibrary;
import armrlang.api.marshal.ArmrMarshal;
import armrlang.api.patch.ArmrPatch;
import armrlang.api.process.ArmrProcess;
import armrlang.api.sanitization.ArmrSanitization;
import armrlang.api.socket.ArmrSocket;
import armrlang.api.sql.ArmrSql;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

public enum ArmrRuleType {
  SQL(ArmrSql::new), HTTP(ArmrHttp::new), SOCKET(ArmrSocket::new), FILESYSTEM(ArmrFileSystem::new), DNS(ArmrDns::new),
  PROCESS(ArmrProcess::new), LIBRARY(ArmrLibrary::new), MARSHAL(ArmrMarshal::new), SANITIZATION(ArmrSanitization::new), PATCH(ArmrPatch::new);

  private final BiFunction<ArmrString, Map<String, ArmrObject>, ArmrRule> make;

  ArmrRuleType(BiFunction<ArmrString, Map<String, ArmrObject>, ArmrRule> make) { this.make = make; }

  public ArmrConstant getName() { return new ArmrConstant(name().toLowerCase(Locale.ROOT)); }
  public ArmrRule create(ArmrString name, Map<String, ArmrObject> body) { return make.apply(name, body); }
}
