/*
 * REST API for policies under /api/policies. Each endpoint is guarded by a Spring Security
 * expression on the policyAccess or applicationAccess beans, which receive the principal and the
 * path id or request. Create and update check PolicyRequest fields with GroupValidator before
 * calling PolicyService. Three PUT endpoints reject requests that list the same id on both sides
 * of a toggle, then pass the request to PolicyService or ApplicationService; one GET streams the
 * rules file as a download.
 */
package portal.domain.policy;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.annotations.UnusedByUI;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;
import portal.domain.CreateEntityResponse;
import portal.domain.GroupValidator;
import portal.domain.application.ApplicationService;
import portal.domain.file.File;

@RestController
@RequestMapping(value = "/api/policies", produces = MediaType.APPLICATION_JSON_VALUE)
public class PolicyController {

  @Autowired private PolicyService policyService;

  @Autowired private ApplicationService applicationService;

  @GetMapping
  @PostFilter("@policyAccess.postFilter(principal, filterObject)")
  public List<Policy> loadAll() {
    return policyService.loadAll();
  }

  @ResponseStatus(HttpStatus.CREATED)
  @PostMapping
  @PreAuthorize("@policyAccess.create(principal, #policyRequest)")
  public CreateEntityResponse<Integer> create(@RequestBody PolicyRequest policyRequest)
      throws DuplicatedEntityException {
    // Mandatory-field checks use the create group, which makes a blank name an error only here;
    // format checks such as the 128-character name limit run next.
    GroupValidator.validateFields(
        policyRequest, ErrorCode.MANDATORY_FIELD, PolicyRequest.CreatePolicyValidation.class);
    GroupValidator.validateFields(policyRequest, ErrorCode.FIELD_FORMAT);
    return policyService.create(policyRequest);
  }

  @PutMapping("/{id}")
  @PreAuthorize("@policyAccess.edit(principal, #id)")
  public void update(@PathVariable Integer id, @RequestBody PolicyRequest policyRequest)
      throws DuplicatedEntityException {
    // Only format checks run on update, so the name may be left out of the request body.
    GroupValidator.validateFields(policyRequest, ErrorCode.FIELD_FORMAT);
    policyService.update(id, policyRequest);
  }

  @DeleteMapping("/{id}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @PreAuthorize("@policyAccess.delete(principal, #id)")
  public void delete(@PathVariable Integer id) {
    policyService.delete(id);
  }

  @UnusedByUI
  @GetMapping("/{id}")
  @PreAuthorize("@policyAccess.view(principal, #id)")
  public Policy load(@PathVariable Integer id) {
    return policyService.load(id);
  }

  @PutMapping("/{id}/applications")
  @PreAuthorize("@applicationAccess.updateApplicationsPolicy(principal, #id, #request)")
  public void updateApplications(@PathVariable Integer id, @RequestBody PolicyRequest request) {
    // The overlap check runs only when both sets are present. Example: apply {1, 2} with detach
    // {2} throws APPLICATIONS_APPLY_DETACH, while apply {1} with detach {2} passes.
    if (request.getApplicationsToApply().isPresent() && request.getApplicationsToDetach().isPresent()) {
      for (Integer appId : request.getApplicationsToApply().get()) {
        if (request.getApplicationsToDetach().get().contains(appId)) {
          throw new ValidationException(
              Collections.singleton(new ValidationError(ErrorCode.APPLICATIONS_APPLY_DETACH)));
        }
      }
    }

    applicationService.updateApplicationsOnPolicy(
        id, request.getApplicationsToApply(), request.getApplicationsToDetach());
  }

  @PutMapping("/{id}/mods")
  @PreAuthorize("@policyAccess.editArmr(principal, #id)")
  public void updateMods(@PathVariable Integer id, @RequestBody PolicyRequest request) {
    // An id listed both to enable and to disable is rejected with MODS_ENABLE_DISABLE before any
    // change is made; one missing set skips the check.
    if (request.getModsToEnable().isPresent() && request.getModsToDisable().isPresent()) {
      for (Integer modId : request.getModsToEnable().get()) {
        if (request.getModsToDisable().get().contains(modId)) {
          throw new ValidationException(
              Collections.singleton(new ValidationError(ErrorCode.MODS_ENABLE_DISABLE)));
        }
      }
    }

    policyService.toggleMods(id, request);
  }

  @GetMapping(value = "/{id}/rules-file", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  @PreAuthorize("@policyAccess.view(principal, #id)")
  public void getRulesFile(@PathVariable Integer id, HttpServletResponse response)
      throws IOException {
    // The response is sent as an attachment named after the policy id, e.g. id 7 gives "7.armr".
    File file = policyService.getPolicyRulesFile(id);
    response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
    response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + id + ".armr");
    // A file with null content is sent as an empty body rather than failing.
    FileCopyUtils.copy(file.getContent() != null ? file.getContent() : "".getBytes(), response.getOutputStream());
  }

  @PutMapping("/{id}/rules")
  @PreAuthorize("@policyAccess.editArmr(principal, #id)")
  public void updateRules(@PathVariable Integer id, @RequestBody PolicyRequest request) {
    // Same overlap rule for rules: an id in both sets throws RULES_ENABLE_DISABLE before
    // toggleRules runs.
    if (request.getRulesToEnable().isPresent() && request.getRulesToDisable().isPresent()) {
      for (Integer ruleId : request.getRulesToEnable().get()) {
        if (request.getRulesToDisable().get().contains(ruleId)) {
          throw new ValidationException(
              Collections.singleton(new ValidationError(ErrorCode.RULES_ENABLE_DISABLE)));
        }
      }
    }

    policyService.toggleRules(id, request);
  }
}
