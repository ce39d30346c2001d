/*
 * Request body for an ARMR push: required ARMR text plus an optional target organization id.
 */
package portal.domain.organization;

import jakarta.validation.constraints.NotEmpty;

import java.util.Optional;

public record ArmrPushRequest(@NotEmpty String armr, Optional<String> orgId) {
  @NotEmpty
  public String armr() {
    return armr;
  }
}
