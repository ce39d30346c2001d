/*
 * Configures STOMP over WebSocket with a single endpoint and an inbound channel interceptor. The
 * interceptor looks only at CONNECT frames: it reads the Bearer token from the frame's native
 * headers and stores the authenticated user on the message accessor. Subclasses add the broker
 * configuration. The token service is field-injected, so the interceptor can use it only once
 * Spring has finished building the bean.
 */
package portal.core.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

import portal.core.auth.JwtAuthenticationService;
import portal.core.auth.JwtHeaderTokenExtractor;

/**
 * Registers the STOMP endpoint and authenticates the CONNECT frame with the JWT of its "Authorization: Bearer" header;
 * subclasses choose the message broker and are ordered ahead of Spring Security's message interceptors.
 */
public abstract class AbstractWebSocketConfig implements WebSocketMessageBrokerConfigurer {

    public static final String ENDPOINT = "/websocket";

    @Autowired
    private JwtAuthenticationService jwtAuthenticationService;

    /**
     * One extractor holds no state, so all inbound messages share it.
     */
    private final JwtHeaderTokenExtractor tokenExtractor = new JwtHeaderTokenExtractor();

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(ENDPOINT);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Registered on the client inbound channel, so it sees every frame a client sends before
        // the frame is dispatched.
        registration.interceptors(new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                // The accessor is null for messages that carry no STOMP headers; the null check
                // lets those messages pass untouched.
                StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
                if (accessor != null && StompCommand.CONNECT.equals(accessor.getCommand())) {
                    // With no Authorization header, or a value that does not start with "Bearer ",
                    // the CONNECT frame passes on with no user set.
                    tokenExtractor.extract(accessor.getFirstNativeHeader(HttpHeaders.AUTHORIZATION))
                        .ifPresent(jwt -> accessor.setUser(jwtAuthenticationService.authenticate(jwt)));
                }
                // Returning the same message forwards it, now carrying any user set on its
                // accessor.
                return message;
            }
        });
    }
}
