/*
 * Drives the application's STOMP message channels in-process, without a real websocket connection.
 * Frames built with a fixed test session id go into the inbound channel, where a CONNECT is
 * accepted only with a valid bearer token and yields the user principal. A handler subscribed to
 * the outbound channel collects MESSAGE frames for this session into one queue per destination. A
 * webhook is then created so that a notification is stored, pushed twice and expected to arrive
 * once, together with one environment report.
 */
package portal.core.websocket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.MessageBuilder;

import portal.ApiTestSupport;
import portal.domain.notification.Envelope;
import portal.domain.notification.EnvelopeRepository;
import portal.domain.report.ReportService;
import portal.domain.useraccount.UserAccount;

/** STOMP frames as the endpoint hands them to the inbound channel; what the broker answers is read on the outbound one. */
class WebsocketTest extends ApiTestSupport {

    @Autowired
    @Qualifier("clientInboundChannel")
    private SubscribableChannel inbound;
    @Autowired
    @Qualifier("clientOutboundChannel")
    private SubscribableChannel outbound;
    @Autowired
    private WebsocketService websocketService;
    @Autowired
    private EnvelopeRepository envelopeRepository;
    @Autowired
    private ReportService reportService;

    /**
     * Unique per test instance; the outbound handler uses it to ignore frames broadcast to other
     * sessions.
     */
    private final String session = "session-" + System.nanoTime();

    /**
     * Leaving the accessor mutable keeps it tied to the message that send builds from its headers,
     * so a user set on them during CONNECT can be read back from the accessor afterwards.
     */
    private StompHeaderAccessor frame(StompCommand command, Principal user) {
        StompHeaderAccessor accessor = StompHeaderAccessor.create(command);
        accessor.setSessionId(session);
        accessor.setUser(user);
        accessor.setLeaveMutable(true);
        return accessor;
    }

    /**
     * Frames carry only headers, so the payload is always empty.
     */
    private void send(StompHeaderAccessor accessor) {
        inbound.send(MessageBuilder.createMessage(new byte[0], accessor.getMessageHeaders()));
    }

    @Test
    void signedInClientsReceiveEachNotificationOnceAndTheEnvironment() throws Exception {
        UserAccount user = createUser("ws-" + System.nanoTime(), "Socket-Pass-1");
        String token = login(user.getUsername(), "Socket-Pass-1");
        String notifications = "/topic/public/notifications/" + user.getId();
        String environment = "/topic/public/environment";
        Map<String, BlockingQueue<String>> received = Map.of(notifications, new LinkedBlockingQueue<>(),
            environment, new LinkedBlockingQueue<>());
        // Only MESSAGE frames of this session count; receipts, errors and other sessions' traffic
        // are dropped. The destination picks the queue.
        MessageHandler client = message -> {
            StompHeaderAccessor headers = StompHeaderAccessor.wrap(message);
            if (session.equals(headers.getSessionId()) && headers.getMessageType() == SimpMessageType.MESSAGE) {
                received.get(headers.getDestination()).add(new String((byte[]) message.getPayload()));
            }
        };
        // A CONNECT without an Authorization header, and then one with a token that is not a JWT,
        // must both be refused by the channel.
        assertThatThrownBy(() -> send(frame(StompCommand.CONNECT, null))).isInstanceOf(MessageDeliveryException.class);
        StompHeaderAccessor badConnect = frame(StompCommand.CONNECT, null);
        badConnect.setNativeHeader("Authorization", "Bearer not-a-jwt");
        assertThatThrownBy(() -> send(badConnect)).isInstanceOf(MessageDeliveryException.class);

        StompHeaderAccessor connect = frame(StompCommand.CONNECT, null);
        connect.setNativeHeader("Authorization", "Bearer " + token);
        send(connect);
        // Available only because the CONNECT with a valid token set the user on the shared
        // headers; it is reused for every later frame.
        Principal principal = connect.getUser();
        assertThat(principal.getName()).isEqualTo(user.getUsername());
        // Subscribed before the SUBSCRIBE frames and before anything is pushed, so no message can
        // be missed.
        outbound.subscribe(client);
        try {
            // The destination doubles as the subscription id, one subscription per topic.
            for (String topic : List.of(notifications, environment)) {
                StompHeaderAccessor subscribe = frame(StompCommand.SUBSCRIBE, principal);
                subscribe.setSubscriptionId(topic);
                subscribe.setDestination(topic);
                send(subscribe);
            }

            // Falls back to 0 when no envelope exists yet, so the search below covers every
            // envelope created from here on.
            int lastEnvelope = envelopeRepository.findMaxEnvelopeId().orElse(0);
            call(token, post("/api/webhooks"), Map.of("url", "http://127.0.0.1:9/ws")).andReturn();
            // Of the envelopes stored after the webhook was created, picks the first one addressed
            // to this user.
            Envelope envelope = envelopeRepository.findEnvelopesByIdGreaterThan(lastEnvelope).stream()
                .filter(e -> e.getSubscriber().getId().equals(user.getId())).findFirst().orElseThrow();
            // the second push, as WebsocketNotificationTask makes it, is answered from the notification cache
            websocketService.sendNotification("/topic/%s/notifications/" + user.getId(), envelope);
            websocketService.sendEnvironmentReport(reportService.loadEnvironmentReport());

            // Waits up to 10 seconds; a timeout gives null, which makes the JSON parsing fail the
            // test.
            JsonNode pushed = objectMapper.readTree(received.get(notifications).poll(10, TimeUnit.SECONDS));
            assertThat(pushed.get("id").asInt()).isEqualTo(envelope.getId());
            assertThat(pushed.findValuesAsText("type")).contains("WEBHOOK_CREATED");
            assertThat(objectMapper.readTree(received.get(environment).poll(10, TimeUnit.SECONDS)).has("onlineInstances")).isTrue();
            // After one notification has been taken, the queue must be empty: the second push did
            // not reach the client again.
            assertThat(received.get(notifications)).isEmpty();
        } finally {
            // Unsubscribed first so the DISCONNECT does not feed the handler, then the session is
            // closed.
            outbound.unsubscribe(client);
            send(frame(StompCommand.DISCONNECT, principal));
        }
    }
}
