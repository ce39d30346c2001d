/*
 * Spring Data repository for SystemSetting, keyed by SystemSettingCode.
 */
package portal.domain.systemsetting;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SystemSettingRepository extends JpaRepository<SystemSetting, SystemSettingCode> {

    /**
     * Derived from the method name: it returns every setting whose type column equals the
     * argument.
     */
    List<SystemSetting> findByType(SystemSettingType type);
}
