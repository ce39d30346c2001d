/*
 * REST endpoints for the mods of a single policy, addressed by the policyId path variable. Each
 * endpoint is guarded by a policyAccess check on that policy. Reads and parse previews call
 * ArmrModService directly. Create, delete and update go through PolicyService after the request
 * fields pass GroupValidator. Parsing, creating and updating validate their requests against
 * different validation groups.
 */
package portal.domain.mod;

import armrlang.java.InvalidArmrAppException;

import com.fasterxml.jackson.annotation.JsonView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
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
import portal.domain.GroupValidator;
import portal.domain.Views;
import portal.domain.policy.PolicyService;

@RestController
@RequestMapping(value = "/api/policies/{policyId}/mods", produces = MediaType.APPLICATION_JSON_VALUE)
public class PolicyModController  {

    @Autowired
    private ArmrModService modService;

    @Autowired
    private PolicyService policyService;

    @GetMapping()
    @JsonView(Views.Restricted.class)
    @UnusedByUI(reason = "All mods are loaded using ModController")
    @PreAuthorize("@policyAccess.view(principal, #policyId)")
    public List<ArmrMod> getModsByPolicyAndFilter(@PathVariable Integer policyId, ArmrModFilter filter) {
        // The path id overwrites any policy id in the filter, so the query is always limited to
        // the authorised policy.
        filter.setPolicyId(policyId);
        return modService.loadByFilter(filter);
    }

    /**
     * Parsing file provided by the user and transforms it to ArmrMods without saving them.
     *
     * @param request The mod request holding the content to parse
     * @return Parsed {@link ArmrMod} objects.
     */
    @PostMapping(value = "/test")
    @PreAuthorize("@policyAccess.createArmr(principal, #policyId)")
    public List<ArmrMod> parseArmrFile(@PathVariable Integer policyId, @RequestBody ArmrModRequest request)
            throws DuplicatedEntityException, InvalidArmrAppException, IOException {
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD, ArmrModRequest.ParseModValidation.class);
        return modService.parseFile(policyId, request);
    }

    /**
     * Validates the requests, then creates and saves the mods in the policy.
     */
    @JsonView(Views.Restricted.class)
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("@policyAccess.createArmr(principal, #policyId)")
    public CreateModsResponse createMods(@PathVariable Integer policyId, @RequestBody List<ArmrModRequest> requests)
            throws DuplicatedEntityException, InvalidArmrAppException, IOException {
        // Every request is validated before any mod is created, so one invalid entry rejects the
        // whole batch.
        requests.forEach(request -> {
            GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD, ArmrModRequest.CreateModValidation.class);
            GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT);
        });
        // Responds 201 with each created mod paired with its rules.
        return new CreateModsResponse(policyService.addModsToPolicy(policyId, requests));
    }

    /**
     * Delete existing mod in policy.
     *
     * @param policyId The target policy
     * @param modId    The target mod
     */
    @DeleteMapping("/{modId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("@policyAccess.deleteArmr(principal, #policyId)")
    public void deleteMod(@PathVariable Integer policyId, @PathVariable Integer modId) {
        // Responds 204; the deletion itself is delegated to PolicyService.
        policyService.deleteMod(policyId, modId);
    }

    /**
     * Update mod in policy.
     *
     * @param policyId The target policy
     * @param modId    The target mod
     */
    @PutMapping("/{modId}")
    @PreAuthorize("@policyAccess.editArmr(principal, #policyId)")
    public void updateMod(@PathVariable Integer policyId, @PathVariable Integer modId, @RequestBody ArmrModRequest request)
            throws DuplicatedEntityException, IOException {
        // Mandatory fields of the update group are checked first, then field formats, before any
        // change is applied.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD, ArmrModRequest.UpdateModValidation.class);
        GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT);
        policyService.updateMod(policyId, modId, request);
    }

    @GetMapping("/{modId}")
    @JsonView(Views.Restricted.class)
    @UnusedByUI
    @PreAuthorize("@policyAccess.view(principal, #policyId)")
    public ArmrMod loadMod(@PathVariable Integer policyId, @PathVariable Integer modId) {
        // Throws IllegalArgumentException if the mod belongs to a different policy than the path
        // names.
        return modService.getMod(policyId, modId);
    }

    /**
     * Fetches metadata key/values from an armr file
     *
     * @param policyId target policy
     * @param modId    target mod
     * @return metadata key/values
     */
    @GetMapping("/{modId}/metadata")
    @PreAuthorize("@policyAccess.view(principal, #policyId)")
    public Map<String, Object> getModMetadata(@PathVariable Integer policyId, @PathVariable Integer modId) {
        // Returns the metadata key/values parsed from the mod's stored armr content.
        return modService.getModMetadata(policyId, modId);
    }
}
