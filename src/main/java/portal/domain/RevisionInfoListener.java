/*
 * Envers calls this listener for every new revision. It records the id of the user authenticated
 * in Spring Security's context on the RevisionInfo row, or 0 when none can be found.
 */
package portal.domain;

import org.hibernate.envers.RevisionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import portal.core.auth.JwtAuthenticatedSession;
import portal.domain.useraccount.UserAccount;

/**
 * capture user identity when a change is made
 */
@Service
public class RevisionInfoListener implements RevisionListener {
  private static final Logger LOG = LoggerFactory.getLogger(RevisionInfoListener.class);
  /**
   * Recorded when there is no authentication, when the principal is of another type, or when
   * reading the id throws.
   */
  static final int SYSTEM_USER_ID = 0;

  @Override
  public void newRevision(Object revInfoEntity) {
    // The cast holds because RevisionInfo names this class in its @RevisionEntity annotation.
    RevisionInfo revisionInfo = (RevisionInfo) revInfoEntity;
    revisionInfo.setUserAccountId(getUserAccountId());
  }

  private int getUserAccountId() {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      if (auth == null) {
        return SYSTEM_USER_ID;
      }
      // Two principal types are recognised: a UserAccount itself, or a JwtAuthenticatedSession
      // wrapping one. Any other principal falls through to the system id.
      if (auth.getPrincipal() instanceof UserAccount userAccount) {
        return userAccount.getId();
      } else if (auth.getPrincipal() instanceof JwtAuthenticatedSession session) {
        return session.getUserAccount().getId();
      }
      return SYSTEM_USER_ID;
    } catch (Exception ex) {
      LOG.warn("Unable to retrieve user id from Authentication {}", auth, ex);
      return SYSTEM_USER_ID;
    }
  }
}
