/*
 * REST endpoints for the rules of one policy, each guarded by a policyAccess check on the caller
 * and the policyId from the path. Reads go to ArmrRuleService. Create and update take the body as
 * raw text and turn it into the request class chosen by the ruleType path value, then hand it to
 * PolicyService along with the policy and rule ids.
 */
package portal.domain.rule;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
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
import portal.core.exception.ResourceNotFoundException;
import portal.domain.Views;
import portal.domain.policy.PolicyService;
import portal.domain.rule.ruleswizard.BaseRulesWizardRequest;
import portal.domain.rule.ruleswizard.RulesWizardType;

@RestController
@RequestMapping(value = "/api/policies/{policyId}/rules", produces = "application/json")
public class PolicyRuleController {

    @Autowired
    private ArmrRuleService ruleService;
    @Autowired
    private PolicyService policyService;
    @Autowired
    private ObjectMapper objectMapper;

    @GetMapping
    @JsonView(Views.Restricted.class)
    @UnusedByUI(reason = "All rules are loaded using RuleController")
    @PreAuthorize("@policyAccess.view(principal, #policyId)")
    public List<ArmrRuleSummary> getRuleSummariesByPolicyAndFilter(@PathVariable Integer policyId, RuleFilter ruleFilter) throws ResourceNotFoundException {
        // The path id overwrites any policyId bound from query parameters, so the listing stays
        // within the policy the caller was checked against.
        ruleFilter.setPolicyId(policyId);
        return ruleService.loadByFilter(ruleFilter);
    }

    @PostMapping(value = "/{ruleType}")
    @JsonView(Views.Restricted.class)
    @ResponseStatus(code = HttpStatus.CREATED)
    @PreAuthorize("@policyAccess.createArmr(principal, #policyId)")
    public ArmrRuleSummary createRule(@PathVariable Integer policyId, @PathVariable RulesWizardType ruleType, @RequestBody String request) throws DuplicatedEntityException, IOException {
        // The body arrives as a String because the target class is known only once ruleType is
        // resolved. Malformed JSON surfaces as an IOException.
        var ruleRequest = objectMapper.readValue(request, ruleType.getRequestClass());
        return policyService.addRuleToPolicy(policyId, ruleRequest);
    }

    /**
     * No JsonView applies here, so the returned request object is written with every property
     * rather than a restricted view.
     */
    @GetMapping(value = "/{ruleId}")
    @PreAuthorize("@policyAccess.view(principal, #policyId)")
    public BaseRulesWizardRequest loadRuleToEdit(@PathVariable Integer policyId, @PathVariable Integer ruleId) throws Exception {
        return ruleService.loadRuleToEdit(policyId, ruleId);
    }

    /**
     * The ruleType segment picks the request class, as in createRule. Both ids select the rule
     * that gets replaced.
     */
    @PutMapping(value = "/{ruleType}/{ruleId}")
    @ResponseStatus(code = HttpStatus.NO_CONTENT)
    @PreAuthorize("@policyAccess.editArmr(principal, #policyId)")
    public void updateRule(@PathVariable RulesWizardType ruleType, @PathVariable Integer policyId, @PathVariable Integer ruleId, @RequestBody String request) throws IOException {
        var ruleRequest = objectMapper.readValue(request, ruleType.getRequestClass());
        policyService.updateRule(policyId, ruleId, ruleRequest);
    }

    /**
     * Answers 204 with no body once PolicyService removes the rule.
     */
    @DeleteMapping("/{ruleId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("@policyAccess.deleteArmr(principal, #policyId)")
    public void deleteRule(@PathVariable Integer policyId, @PathVariable Integer ruleId) throws IOException {
        policyService.deleteRule(policyId, ruleId);
    }

    /**
     * Guarded only by view access. The map contents come entirely from ArmrRuleService.
     */
    @GetMapping(value = "/{ruleId}/metadata")
    @PreAuthorize("@policyAccess.view(principal, #policyId)")
    public Map<String, Object> getRuleMetadata(@PathVariable Integer policyId, @PathVariable Integer ruleId) {
        return ruleService.getRuleMetadata(policyId, ruleId);
    }
}
