/*
 * Writes INFO audit lines for user actions into the caller's own logger, each naming the object
 * acted on and the acting user. The user is looked up from AuditorService at log time. When no
 * auditor is present it falls back to the literal "System". Taking the logger as a parameter keeps
 * each line under the calling class's logger name; BaseCrudService, for example, passes its own.
 */
package portal.domain;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import portal.domain.application.Application;
import portal.domain.instance.Instance;
import portal.domain.mod.ArmrMod;
import portal.domain.useraccount.AuditorService;

@Service
public class UserActionLogger<E> {
  @Autowired
  private AuditorService auditorService;

  /**
   * SLF4J fills the {} placeholders with params in order.
   */
  private void logActionAsInfo(Logger logger, String msg, Object... params) {
    logger.info(msg, params);
  }

  public void logEntityCreated(Logger logger, E entity) {
    this.logActionAsInfo(logger,"'{}' created by '{}'.", entity, currentUser());
  }

  /**
   * Returns the UserAccount object itself, so the log shows its toString rather than only an id.
   */
  private Object currentUser() {
     return auditorService.getCurrentAuditor().isPresent() ?
        auditorService.getCurrentAuditor().get().getUserAccount() : "System";
  }

  /**
   * String overloads let callers choose the text logged instead of the entity's toString.
   */
  public void logEntityCreated(Logger logger, String stringifiedEntity) {
    this.logActionAsInfo(logger,"'{}' created by '{}'.", stringifiedEntity, currentUser());
  }

  public void logEntityUpdated(Logger logger, E entity) {
    this.logActionAsInfo(logger, "'{}' updated by '{}'.", entity, currentUser());
  }

  /**
   * Logs the values before and after. For example, existing "a", updated "b" and user U produce
   * 'a' updated to 'b' by 'U'.
   */
  public void logEntityUpdatedWithNewValues(Logger logger, String existingValues, String updatedValues) {
    this.logActionAsInfo(logger,"'{}' updated to '{}' by '{}'.", existingValues, updatedValues, currentUser());
  }

  public void logEntityDeleted(Logger logger, E entity) {
    this.logActionAsInfo(logger,"'{}' deleted by '{}'.", entity, currentUser());
  }

  public void logEntityDeleted(Logger logger, String stringifiedEntity) {
    this.logActionAsInfo(logger,"'{}' deleted by '{}'.", stringifiedEntity, currentUser());
  }

  public void logInstanceAssigned(Logger logger, Instance instance, Application application) {
    logActionAsInfo(logger, "'{}' assigned to '{}' by '{}'.", instance, application, currentUser());
  }

  public void logInstanceUnassigned(Logger logger, Instance instance, Application application) {
    logActionAsInfo(logger, "'{}' unassigned from '{}' by '{}'.", instance, application, currentUser());
  }

  public void logAppKeyUpdated(Logger logger, Application application) {
    logActionAsInfo(logger, "Key for '{}' updated by '{}'.", application, currentUser());
  }

  public void logInstanceUndeleted(Logger logger, Instance instance) {
    logActionAsInfo(logger, "'{}' undeleted by '{}'.", instance, currentUser());
  }

  public void logMailServerSettingsDeleted(Logger logger) {
    logActionAsInfo(logger, "Mail server settings deleted by '{}'.", currentUser());
  }

  /**
   * Writes one line for each application reached through the mod's policy. An empty Optional or an
   * empty collection logs nothing.
   */
  public void logModAssigned(Logger logger, ArmrMod mod) {
    mod.getPolicy().getApplications().ifPresent((applications ->
        applications.forEach(application -> logActionAsInfo(logger,
                    "ARMR mod '{}' attached to application '{}' through policy '{}' by '{}'.",
                    mod, application, mod.getPolicy(), currentUser())
        ))
    );
  }
}
