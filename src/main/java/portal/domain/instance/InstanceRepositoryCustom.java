/*
 * Filter-based lookups returning Instance or InstanceSummary lists, mixed into InstanceRepository.
 */
package portal.domain.instance;

import java.util.List;

public interface InstanceRepositoryCustom {

    List<Instance> findByFilter(InstanceFilter filter);

    List<InstanceSummary> findInstanceSummaryByFilter(InstanceFilter filter);
}
