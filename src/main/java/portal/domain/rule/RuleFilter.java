/*
 * Carries optional mod and policy ids for narrowing a rule listing. The getters wrap null as an
 * empty Optional, so an unset id means no constraint.
 */
package portal.domain.rule;

import java.util.Optional;

import portal.core.annotations.UnusedByUI;

@UnusedByUI
public class RuleFilter {
    private Integer modId;
    /**
     * PolicyRuleController overwrites this from the request path before loading.
     */
    private Integer policyId;

    public Optional<Integer> getModId() {
        return Optional.ofNullable(modId);
    }

    public void setModId(Integer modId) {
        this.modId = modId;
    }

    public Optional<Integer> getPolicyId() {
        return Optional.ofNullable(policyId);
    }

    public void setPolicyId(Integer policyId) {
        this.policyId = policyId;
    }
}
