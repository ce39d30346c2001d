/*
 * Pushes newly stored notification envelopes to their subscribers over websocket, polling at a
 * fixed rate when the simple broker is configured. The highest envelope id already handled is kept
 * in memory. It is seeded from the repository at startup so that existing envelopes are not
 * resent, and it advances after each send.
 */
package portal.core.scheduled;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import portal.core.websocket.WebsocketService;
import portal.domain.notification.Envelope;
import portal.domain.notification.EnvelopeRepository;

@Component
@Profile("!test")
@ConditionalOnProperty(name = "portal.websocket.broker", havingValue = "simple")
public class WebsocketNotificationTask {

    private static final Logger LOG = LoggerFactory.getLogger(WebsocketNotificationTask.class);

    @Autowired
    private EnvelopeRepository envelopeRepository;

    @Autowired
    private WebsocketService websocketService;

    /**
     * Holds the highest envelope id seen. It stays 0 if the repository reports no maximum, so the
     * first poll then fetches every envelope with a positive id.
     */
    int currentMaxEnvelopeId = 0;

    @PostConstruct
    void initialiseMaxEnvelopeId() {
        envelopeRepository.findMaxEnvelopeId().ifPresent(max -> {
            currentMaxEnvelopeId = max;
        });
    }

    @Scheduled(fixedRateString = "${portal.notifications.push.interval}")
    public void sendNewNotifications() {

        List<Envelope> envelopes = envelopeRepository.findEnvelopesByIdGreaterThan(currentMaxEnvelopeId);

        if (envelopes.size() > 0) {
            LOG.trace("Found new notifications to send {}", envelopes);

            // loop through these envelopes pushing over the API and incrementing the Id each time
            envelopes.forEach(envelope -> {
                websocketService.sendNotification("/topic/%s/notifications/" + envelope.getSubscriber().getId(), envelope);
                // Taking the maximum rather than the last element keeps the mark correct even if
                // ids arrive out of order; e.g. ids 7, 9, 8 leave it at 9.
                if (envelope.getId() > currentMaxEnvelopeId) {
                    currentMaxEnvelopeId = envelope.getId();
                }
            });
        }
    }
}
