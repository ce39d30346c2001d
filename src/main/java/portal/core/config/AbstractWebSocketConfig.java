package portal.core.config;

import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * Registers the STOMP endpoint; subclasses choose the message broker.
 */
public abstract class AbstractWebSocketConfig implements WebSocketMessageBrokerConfigurer {

    public static final String ENDPOINT = "/websocket";

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(ENDPOINT);
    }
}
