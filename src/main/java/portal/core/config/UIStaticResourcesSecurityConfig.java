/*
 * Gives static UI assets their own filter chain. Matching requests skip login, touch no session or
 * security context, and aren't saved for redirect after login.
 */
package portal.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Remove security constraints on various UI assets
 */
@Configuration
public class UIStaticResourcesSecurityConfig {

    /**
     * Allow static UI assets (JS, CSS, images, fonts) to bypass security checks
     */
    @Bean
    @Order(98)
    public SecurityFilterChain uiStaticResourcesSecurityConfig(final HttpSecurity http) throws Exception {
        // Only requests matching these patterns use this chain. Order 98 lets it be checked before
        // chains with higher order values, so assets never reach the stricter rules.
        return http.securityMatchers(matchers -> {
                // A path such as /assets/app.css or /main.js matches. A request for /api/data does
                // not, and falls through to the next chain.
                matchers.requestMatchers("/assets/**", "/**.js", "/**.css", "/**.png", "/**.ttf", "/**.woff*");
            })
            .authorizeHttpRequests(auth -> auth.anyRequest().permitAll())
            .requestCache(cacheConfig -> cacheConfig.disable())
            .securityContext(securityContextConfig -> securityContextConfig.disable())
            .sessionManagement(sessionConfig -> sessionConfig.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .build();
    }

}
