/*
 * Request base carrying an optional orgId, which is returned as an empty Optional when unset.
 */
package portal.domain;

import java.util.Optional;

public abstract class GuestRequest {
  private String orgId;

  public Optional<String> getOrgId() {
    return Optional.ofNullable(this.orgId);
  }

  public void setOrgId(String orgId) {
    this.orgId = orgId;
  }
}
