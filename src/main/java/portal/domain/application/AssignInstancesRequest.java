package portal.domain.application;

import java.util.Collections;
import java.util.List;

/**
 * Instances to assign to, and to unassign from, an application. A missing list means no instance.
 */
public class AssignInstancesRequest {

    private List<Integer> assign;
    private List<Integer> unassign;

    public List<Integer> getAssign() {
        // Returns the stored list itself when set, so callers' changes reach it. The empty
        // fallback is immutable.
        return assign == null ? Collections.emptyList() : assign;
    }

    public void setAssign(List<Integer> assign) {
        this.assign = assign;
    }

    public List<Integer> getUnassign() {
        return unassign == null ? Collections.emptyList() : unassign;
    }

    public void setUnassign(List<Integer> unassign) {
        this.unassign = unassign;
    }
}
