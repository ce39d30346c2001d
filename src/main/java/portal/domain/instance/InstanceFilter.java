package portal.domain.instance;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Every getter wraps its field in Optional, where empty means the criterion was not given. The
 * singular and plural setters for a criterion write the same field, so whichever runs last wins.
 */
public class InstanceFilter {

    /** To retrieve instances only associated with the specified application ID. */
    private List<Integer> applicationIds;

    /** To retrieve instances with the specified status. */
    private InstanceStatus status;

    /** When true, retrieve only instances that are assigned to an application. */
    private Boolean assigned;

    /** To retrieve instances with specific database IDs. */
    private List<Integer> instanceIds;

    /** To retrieve instances matching the search details */
    private String search;

    /** To retrieve instances that have been deleted. */
    private Boolean deleted;

    /** Whether instance has had a discovery operation completed in the past. */
    private Boolean hasDiscoveryTimestamp;

    /** To retrieve instances associated with specific teams. */
    private List<Integer> teamIds;

    /**
     * An empty list still gives a present Optional, which differs from leaving the criterion
     * unset.
     */
    public Optional<List<Integer>> getApplicationIds() {
        return Optional.ofNullable(applicationIds);
    }

    public void setApplicationId(Integer applicationId) {
        // The singleton list is immutable. A null ID produces a one-element list holding null
        // rather than an empty Optional.
        this.applicationIds = Collections.singletonList(applicationId);
    }

    public void setApplicationIds(List<Integer> applicationIds) {
        this.applicationIds = applicationIds;
    }

    public Optional<InstanceStatus> getStatus() {
        return Optional.ofNullable(status);
    }

    public void setStatus(InstanceStatus status) {
        this.status = status;
    }

    public Optional<Boolean> getAssigned() {
        return Optional.ofNullable(assigned);
    }

    public void setAssigned(Boolean assigned) {
        this.assigned = assigned;
    }

    public Optional<List<Integer>> getInstanceIds() {
        return Optional.ofNullable(instanceIds);
    }

    public void setInstanceId(Integer instanceId) {
        this.instanceIds = Collections.singletonList(instanceId);
    }

    public void setInstanceIds(List<Integer> instanceIds) {
        this.instanceIds = instanceIds;
    }

    public Optional<String> getSearch() {
        return Optional.ofNullable(search);
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public Optional<Boolean> getDeleted() {
        return Optional.ofNullable(deleted);
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Optional<Boolean> getHasDiscoveryTimestamp() {
        return Optional.ofNullable(hasDiscoveryTimestamp);
    }

    public void setHasDiscoveryTimestamp(Boolean hasDiscoveryTs) {
        this.hasDiscoveryTimestamp = hasDiscoveryTs;
    }

    public Optional<List<Integer>> getTeamIds() {
        return Optional.ofNullable(teamIds);
    }

    public void setTeamId(Integer teamId) {
        this.teamIds = Collections.singletonList(teamId);
    }

    public void setTeamIds(List<Integer> teamIds) {
        this.teamIds = teamIds;
    }
}
