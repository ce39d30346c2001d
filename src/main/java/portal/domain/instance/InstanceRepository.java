package portal.domain.instance;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Repository providing Spring DATA Access Object functionality for {@link Instance} entities.
 */
@Repository
public interface InstanceRepository extends JpaRepository<Instance, Integer>, JpaSpecificationExecutor<Instance>,
        InstanceRepositoryCustom {

    /**
     * Finds a Instance with the given ID, eagerly fetching related container and platform and returns it.
     *
     * @param id The Integer ID to search for
     * @return An Optional which will contain the matching Instance or will be empty
     */
    @EntityGraph(value = "instanceWithContainerAndPlatform", type = EntityGraph.EntityGraphType.LOAD)
    @Query("SELECT n FROM Instance n WHERE n.id = ?1")
    Optional<Instance> findByIdWithContainerAndPlatform(Integer id);

    /**
     * Finds a Instance with the given ID, eagerly fetching related container, platform
     * and application and returns it.
     *
     * @param id The Integer ID to search for
     * @return An Optional which will contain the matching Instance or will be empty
     */
    @EntityGraph(value = "instanceWithContainerAndPlatformAndApplication", type = EntityGraph.EntityGraphType.LOAD)
    @Query("SELECT n FROM Instance n WHERE n.id = ?1")
    Optional<Instance> findByIdWithContainerAndPlatformAndApplication(Integer id);

    /**
     * Finds a Instance with the given ID, eagerly fetching related application, policy and rules file and returns it.
     *
     * @param id The Integer ID to search for
     * @return An Optional which will contain the matching Instance or will be empty
     */
    @EntityGraph(value = "instanceWithApplicationAndPolicyAndRulesFile", type = EntityGraph.EntityGraphType.FETCH)
    @Query("SELECT n FROM Instance n WHERE n.id = ?1")
    Optional<Instance> findByIdWithApplicationAndPolicyAndRulesFile(Integer id);

    /**
     * Finds a Instance with the given ID, eagerly fetching related application and team and returns it.
     *
     * @param id The Integer ID to search for
     * @return An Optional which will contain the matching Instance or will be empty
     */
    @EntityGraph(value = "instanceWithApplicationAndTeam", type = EntityGraph.EntityGraphType.FETCH)
    @Query("SELECT n FROM Instance n WHERE n.id = ?1")
    Optional<Instance> findByIdWithApplicationAndTeam(Integer id);

    /**
     * Updates the given Policy's associated application instances status to RULES_UPDATE_PENDING.
     * Does NOT trigger a refresh or reload of the entities in the session.
     *
     * @param policyId The ID of the Policy to update
     */
    @Modifying
    @Query(value = ""
                   + "UPDATE Instance n "
                   + "SET n.status = portal.domain.instance.InstanceStatus.RULES_UPDATE_PENDING "
                   + "WHERE n.application IN "
                   + "(SELECT a from Application a where a.policy.id = ?1)")
    void updatePolicyApplicationInstancesAsRequiringRulesUpdate(Integer policyId);

    /**
     * For each provided Application Id, retrieves and returns a summary object containing only the
     * fields required to determine that Application's current state.
     *
     * @param applicationIds A list of Application IDs to retrieve
     * @return A list of matching ApplicationInstance objects
     */
    @Query(value = ""
            + "SELECT "
            + "NEW portal.domain.instance.ApplicationInstance("
            + "n.application.id, "
            + "n.id, "
            + "n.status, "
            + "n.lastStatusCallDate) "
            + "FROM Instance n "
            + "WHERE n.application.id IN ?1")
    List<ApplicationInstance> findByApplicationIds(List<Integer> applicationIds);

    /**
     * Get all instances for a specific platform.
     *
     * @param id The Integer ID to search for
     * @return The list of matching Instances
     */
    @EntityGraph(value = "instanceWithContainerAndPlatform", type = EntityGraph.EntityGraphType.LOAD)
    @Query("SELECT n FROM Instance n WHERE n.container.platform.id = ?1")
    List<Instance> findByPlatformIdWithContainerAndPlatform(Integer id);

    /**
     * Deletes non-deleted instances whose last status call is older than their application's purge interval.
     *
     * @return The number of deleted instances
     */
    @Modifying
    @Query(value = ""
            + "DELETE FROM instance i "
            + "WHERE i.deleted = '0' "
            + "AND EXISTS ("
            + "   SELECT 1 from application a"
            + "   WHERE a.application_id = i.application_id"
            + "     AND a.deleted = '0'"
            + "     AND a.purge_interval_in_hours IS NOT NULL"
            + "     AND i.last_status_call_date < CURRENT_TIMESTAMP - (interval '1' hour * a.purge_interval_in_hours))",
           nativeQuery = true
    )
    int purgeOfflineInstances();
}
