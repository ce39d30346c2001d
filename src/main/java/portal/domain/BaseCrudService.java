/*
 * Provides generic load, update and delete over a Spring Data JPA repository for entities with
 * Integer ids, and logs every update and delete with the acting user. Subclasses choose the update
 * request type U and override updateFields to copy its values. They may also override
 * loadToViewOrUpdate to narrow which records are found. load, update and delete all go through
 * that lookup, so narrowing it also hides records from change.
 */
package portal.domain;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.useraccount.AuditorService;
import portal.domain.useraccount.Permission;

public class BaseCrudService<E extends BaseEntity<Integer>, U, R extends JpaRepository<E, Integer>> {

  private static final Logger LOG = LoggerFactory.getLogger(BaseCrudService.class);

  @Autowired
  protected R repository;
  @Autowired
  protected AuditorService auditorService;

  @Autowired
  private UserActionLogger<E> logger;

  /**
   * An absent id becomes a ResourceNotFoundException instead of an empty result.
   */
  public E load(Integer id) {
    return loadToViewOrUpdate(id)
            .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", id)));
  }

  public List<E> loadAll() {
    return repository.findAll();
  }

  protected Optional<E> loadToViewOrUpdate(Integer id) {
    return repository.findById(id);
  }

  /**
   * Loading first makes a missing id fail before any field is touched. The instance returned by
   * save is the one logged and returned.
   */
  public E update(Integer id, U updateRequest) {
    E existing = load(id);
    updateFields(existing, updateRequest);
    E updated = repository.save(existing);

    logger.logEntityUpdated(LOG, updated);

    return updated;
  }

  /**
   * By default this does nothing, so update only re-saves and logs unless a subclass overrides it.
   */
  protected void updateFields(E existing, U updateRequest) {}

  public void delete(Integer id) {
    E entity = load(id);
    repository.delete(entity);

    logger.logEntityDeleted(LOG, entity);
  }
  /**
   * Returns false when there is no current auditor.
   */
  protected boolean userHasPermission(Permission permission) {
    if(auditorService.getCurrentAuditor().isPresent()) {
      return auditorService.getCurrentAuditor().get().getUserAccount().hasPermission(permission);
    }
    return false;
  }
}
