/*
 * Holds the filter values shared by document queries: optional instance id lists, optional
 * application id lists and a search string. These sit on top of the time unit and dates inherited
 * through TimeAggregatedFilter. Unset values are returned as empty Optionals, so "no filter" can
 * be told apart from an empty list.
 */
package portal.domain;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public abstract class AbstractDocumentFilter extends TimeAggregatedFilter {
  private List<Integer> instanceIds;
  private List<Integer> applicationIds;
  private String search;

  public Optional<List<Integer>> getInstanceIds() {
    return Optional.ofNullable(this.instanceIds);
  }

  public void setInstanceIds(List<Integer> instanceIds) {
    this.instanceIds = instanceIds;
  }

  /**
   * Replaces any existing list with an immutable one-element list; whichever setter runs last
   * wins.
   */
  public void setInstanceId(Integer instanceId) {
    this.instanceIds = Collections.singletonList(instanceId);
  }

  public Optional<List<Integer>> getApplicationIds() {
    return Optional.ofNullable(this.applicationIds);
  }

  public void setApplicationIds(List<Integer> applicationIds) {
    this.applicationIds = applicationIds;
  }

  public void setApplicationId(Integer applicationId) {
    this.applicationIds = Collections.singletonList(applicationId);
  }

  public Optional<String> getSearch() {
    return Optional.ofNullable(this.search);
  }

  public void setSearch(String search) {
    this.search = search;
  }
}
