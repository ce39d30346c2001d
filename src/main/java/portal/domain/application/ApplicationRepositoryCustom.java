/*
 * Declares the filtered query that ApplicationRepositoryImpl implements.
 */
package portal.domain.application;

import java.util.List;

public interface ApplicationRepositoryCustom {

    List<Application> findByFilterAndDeletedFalse(ApplicationFilter filter);
}
