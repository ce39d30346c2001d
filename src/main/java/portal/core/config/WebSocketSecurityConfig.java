/*
 * Sets up STOMP security over WebSocket. Only authenticated users may connect, subscribe,
 * unsubscribe, disconnect or send heartbeats; every other frame is refused. CSRF token checks on
 * incoming frames are turned off.
 */
package portal.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.config.annotation.web.socket.EnableWebSocketSecurity;
import org.springframework.security.messaging.access.intercept.MessageMatcherDelegatingAuthorizationManager;

@Configuration
@EnableWebSocketSecurity
public class WebSocketSecurityConfig {
    @Bean
    AuthorizationManager<Message<?>> messageAuthorizationManager(MessageMatcherDelegatingAuthorizationManager.Builder messages) {
        // Matchers apply in order and the first match decides. The listed types need an
        // authenticated user. Everything else, including client SEND frames (type MESSAGE), falls
        // to denyAll, so clients can only listen and never publish.
        return messages
            .simpTypeMatchers(
                SimpMessageType.CONNECT, SimpMessageType.DISCONNECT,
                SimpMessageType.SUBSCRIBE, SimpMessageType.UNSUBSCRIBE,
                SimpMessageType.HEARTBEAT)
            .authenticated()
            .anyMessage().denyAll()
            .build();
    }

    // Replaces the default CSRF channel interceptor with one that passes every message through
    @Bean(name = "csrfChannelInterceptor")
    ChannelInterceptor noopCsrfChannelInterceptor() {
        // Because the bean name matches the one WebSocket security registers, this interceptor
        // takes its place.
        return new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                // Returns the message unchanged, so CONNECT frames need no CSRF token header.
                return message;
            }
        };
    }
}
