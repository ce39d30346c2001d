/*
 * Lists and updates envelopes for the current auditor's user account. Every query adds that user
 * as subscriber, so one user cannot read or change another's envelopes. A current auditor must
 * exist, because Optional.get is called on it.
 */
package portal.domain.notification;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import portal.domain.BaseCrudService;
import portal.domain.useraccount.UserAccount;

@Service
public class EnvelopeService extends BaseCrudService<Envelope, Envelope, EnvelopeRepository> {

    public Page<Envelope> loadPage(NotificationFilter filter, Pageable pageable) {
        UserAccount loggedUser = auditorService.getCurrentAuditor().get().getUserAccount();
        Specification<Envelope> where = EnvelopeSpecifications.buildWhereClause(filter, loggedUser);
        return repository.findAll(where, pageable);
    }

    public List<Envelope> update(NotificationFilter filter, UpdateNotificationRequest request) {
        UserAccount loggedUser = auditorService.getCurrentAuditor().get().getUserAccount();
        Specification<Envelope> where = EnvelopeSpecifications.buildWhereClause(filter, loggedUser);
        // Loads every match at once, without paging.
        List<Envelope> envelopes = repository.findAll(where);
        for (Envelope envelope : envelopes) {
            // Only changed envelopes are touched: with viewed=true and three matches, one already
            // viewed, two get a new lastUpdated, while all three are saved and returned.
            if (!envelope.getViewed().equals(request.getViewed())) {
                envelope.setViewed(request.getViewed());
            }
        }
        return repository.saveAll(envelopes);
    }
}
