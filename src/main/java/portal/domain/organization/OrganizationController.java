/*
 * Admin REST endpoints for organizations, registered only when the multitenancy property is
 * "true". Creating an organization switches to the tenant named in the request, runs the
 * organization setup there, then clears the tenant. Pushing ARMR either targets one organization
 * id or loops over every tenant id, switching to each tenant before calling ArmrPushService.
 */
package portal.domain.organization;

import jakarta.validation.Valid;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.domain.multitenancy.MultiTenancyService;

@RestController
@RequestMapping("/admin/api/organizations")
@ConditionalOnProperty(
    name = "portal.multitenancy.enabled",
    havingValue = "true")
public class OrganizationController {

  @Autowired private MultiTenancyService multiTenancyService;
  @Autowired private OrganizationService organizationService;
  @Autowired private ArmrPushService armrPushService;

  @PostMapping
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void create(@Valid @RequestBody OrganizationRequest request) {
    // The tenant must be selected before create so the user, settings and email work resolve
    // against the new organization; clearTenant runs only if create returns without throwing.
    multiTenancyService.setTenantByTenantIdStr(request.getOrgId());
    organizationService.create(
        request.getTenant(), request.getEmail(), request.getArmrPushPolicy());
    multiTenancyService.clearTenant();
  }

  @PostMapping("/armr")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void pushArmr(@Valid @RequestBody ArmrPushRequest request) {
    // With an orgId only that tenant is pushed to; without one, every tenant id from the
    // multitenancy service is pushed to in turn, one pushArmr call per tenant.
    if (request.orgId().isPresent()) {
      pushArmrToOrg(request.orgId().get(), request.armr());
    } else {
      multiTenancyService
          .getAllTenantIds()
          .forEach(tenantId -> pushArmrToOrg(tenantId, request.armr()));
    }
  }

  private void pushArmrToOrg(String orgId, String armr) {
    // Sets the current tenant before the push; the tenant is not cleared afterwards, so it stays
    // set when this call returns.
    multiTenancyService.setTenantByTenantIdStr(Optional.of(orgId));
    armrPushService.pushArmr(armr);
  }
}
