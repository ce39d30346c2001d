/*
 * Declares lookups that ArmrModRepositoryImpl implements with Querydsl instead of deriving them
 * from method names.
 */
package portal.domain.mod;

import java.util.List;

import portal.core.annotations.UnusedByUI;

public interface ArmrModRepositoryCustom {
    @UnusedByUI
    List<ArmrMod> findByFilter(ArmrModFilter filter);

    List<ArmrMod> findAll();
}
