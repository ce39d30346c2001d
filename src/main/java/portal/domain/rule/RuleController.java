/*
 * A single endpoint, /api/rules, that returns every rule summary from ArmrRuleService. Spring
 * Security then drops each summary whose mod's policy fails policyAccess.postFilter for the
 * caller.
 */
package portal.domain.rule;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.Views;

@RestController
@RequestMapping(value = "/api/rules", produces = "application/json")
public class RuleController {

    @Autowired
    private ArmrRuleService ruleService;

    /**
     * The filter runs after loadAll returns, so all rules are loaded first, and each needs a mod
     * for filterObject.mod.policy to evaluate.
     */
    @GetMapping
    @JsonView(Views.Restricted.class)
    @PostFilter(value = "@policyAccess.postFilter(principal, filterObject.mod.policy)")
    public List<ArmrRuleSummary> loadAll() throws ResourceNotFoundException {
        return ruleService.loadAll();
    }

}
