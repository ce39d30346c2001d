package portal.core.config;

import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import jakarta.servlet.Filter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

import portal.core.auth.JwtAuthenticationFilter;
import portal.core.auth.JwtAuthenticationService;
import portal.core.auth.JwtHeaderTokenExtractor;
import portal.core.saml.DatabaseRelyingPartyRegistrationRepository;
import portal.core.saml.SamlAuthenticationFailureHandler;
import portal.core.saml.SamlAuthenticationSuccessHandler;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.useraccount.MeService;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserAccount;

/**
 * The API: JWT sessions for UI users, HTTP Basic for agents
 */
@Configuration
@EnableMethodSecurity
public class SecurityConfig {

    /**
     * This is the only authority checked for /api/auth/mfa; every other /api path needs a
     * different authority, so on its own it opens none of them.
     */
    private static final String MFA_AUTHORITY = "UI_REQUIRES_MFA";

    @Bean
    public PasswordEncoder passwordEncoder() {
        // The delegating encoder stores each hash with an {id} prefix that names its algorithm,
        // and new hashes use the library default, bcrypt.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    public AuthenticationManager authenticationManager(MeService meService, PasswordEncoder passwordEncoder,
            UserCache userCache, AuthenticationEventPublisher authenticationEventPublisher) {
        // Portal accounts are loaded through MeService and their passwords are checked with the
        // delegating encoder.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(meService);
        provider.setPasswordEncoder(passwordEncoder);
        // When a cached user's password does not match, the provider reloads the user from
        // MeService and checks again, so a changed password is still accepted.
        provider.setUserCache(userCache);
        ProviderManager providerManager = new ProviderManager(provider);
        // The publisher receives success and failure events for every authentication this manager
        // handles.
        providerManager.setAuthenticationEventPublisher(authenticationEventPublisher);
        return providerManager;
    }

    /**
     * The organizations admin API acts across tenants with no portal user: HTTP Basic with the one configured user
     */
    @Bean
    @Order(97)
    public SecurityFilterChain adminApiSecurityFilterChain(HttpSecurity http, PasswordEncoder passwordEncoder,
            @Value("${portal.admin.username}") String username, @Value("${portal.admin.password}") String password)
            throws Exception {
        // The single admin user is held in memory, and its password is hashed once at startup from
        // the property value.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(new InMemoryUserDetailsManager(
            User.withUsername(username).password(passwordEncoder.encode(password)).build()));
        provider.setPasswordEncoder(passwordEncoder);
        return http
            .securityMatcher("/admin/api/**")
            .csrf(csrf -> csrf.disable())
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .authenticationManager(new ProviderManager(provider))
            .httpBasic(Customizer.withDefaults())
            .authorizeHttpRequests(auth -> auth.anyRequest().authenticated())
            .build();
    }

    /**
     * Clears the organization that a request set on its thread, which the thread's next request would otherwise run in
     */
    @Bean
    public FilterRegistrationBean<Filter> tenantClearingFilter(MultiTenancyService multiTenancyService) {
        // The servlet filter wraps all later processing, including Spring Security's chains and
        // the handler.
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((request, response, chain) -> {
            try {
                chain.doFilter(request, response);
            } finally {
                // The clear sits in finally, so it also runs when a filter or the handler throws.
                multiTenancyService.clearTenant();
            }
        });
        // Highest precedence makes this the outermost filter, so its finally block runs after
        // everything else in the request.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return registration;
    }

    @Bean
    @Order(99)
    public SecurityFilterChain apiSecurityFilterChain(HttpSecurity http, JwtAuthenticationService jwtAuthenticationService,
            MeService meService, PasswordEncoder passwordEncoder, UserCache userCache,
            DatabaseRelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
            OpenSaml4AuthenticationProvider openSaml4AuthenticationProvider, SamlAuthenticationSuccessHandler samlAuthSuccessHandler,
            SamlAuthenticationFailureHandler samlAuthFailureHandler) throws Exception {
        // HTTP Basic is for agents: portal users sign in at /api/auth/login, with their MFA, lockout and organization
        DaoAuthenticationProvider agentProvider = new DaoAuthenticationProvider(username -> {
            // A username unknown to MeService fails here, before the agent check.
            UserDetails account = meService.loadUserByUsername(username);
            // The cast requires MeService to return UserAccount instances. A non-agent account is
            // reported as not found, which the provider hides as bad credentials, so a UI user's
            // password fails Basic login just as an unknown name does.
            if (!((UserAccount) account).isAgent()) {
                throw new UsernameNotFoundException(String.format("'%s' is not an agent account.", username));
            }
            return account;
        });
        agentProvider.setPasswordEncoder(passwordEncoder);
        agentProvider.setUserCache(userCache);
        // No securityMatcher is set, so at order 99 this chain takes every request the admin chain
        // did not. Without sessions, a request cache, form login or logout, each request
        // authenticates on its own. SAML responses posted to /saml2/sso/{registrationId} use their
        // own OpenSAML manager, so the agent manager never sees them. Unauthenticated requests get
        // a bare 401. The JWT filter runs before Basic authentication.
        return http
            .csrf(csrf -> csrf.disable())
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .requestCache(cache -> cache.disable())
            .formLogin(form -> form.disable())
            .logout(logout -> logout.disable())
            .authenticationManager(new ProviderManager(agentProvider))
            .httpBasic(Customizer.withDefaults())
            .saml2Login(saml -> saml
                .relyingPartyRegistrationRepository(relyingPartyRegistrationRepository)
                .loginProcessingUrl("/saml2/sso/{registrationId}")
                .authenticationManager(new ProviderManager(openSaml4AuthenticationProvider))
                .successHandler(samlAuthSuccessHandler)
                .failureHandler(samlAuthFailureHandler))
            .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
            .addFilterBefore(new JwtAuthenticationFilter(jwtAuthenticationService, new JwtHeaderTokenExtractor()),
                BasicAuthenticationFilter.class)
            .authorizeHttpRequests(auth -> {
                auth.requestMatchers(POST, "/api/auth/login", "/api/auth/login/options", "/api/auth/refresh").permitAll()
                    .requestMatchers(GET, "/api/system-settings/ui-config").permitAll()
                    .requestMatchers(PUT, "/api/email-subscription", "/api/users/me/forgotten-password",
                        "/api/users/me/unlock", "/api/users/me/unlock/**").permitAll()
                    .requestMatchers("/api/users/me/invalid-password/**", "/api/users/me/reset-password/**",
                        "/api/users/me/create-password/**").permitAll()
                    .requestMatchers(POST, "/api/nodes", "/api/1/agents", "/api/2/agents").permitAll()
                    .requestMatchers("/api/auth/mfa").hasAuthority(MFA_AUTHORITY)
                    .requestMatchers("/api/nodes/*/status", "/api/1/agents/**", "/api/2/agents/**", "/api/files/**")
                        .hasAuthority(UserAccount.AGENT_AUTHORITY);
                permissions(auth, "/api/teams/**", Permission.TEAMS_VIEW, Permission.TEAMS_CREATE,
                    Permission.TEAMS_EDIT, Permission.TEAMS_DELETE);
                // The edit permission is passed for create, edit and delete, so holding
                // SETTINGS_SAML_EDIT alone allows POST, PUT and DELETE here.
                permissions(auth, "/api/saml/providers/**", Permission.SETTINGS_SAML_VIEW, Permission.SETTINGS_SAML_EDIT,
                    Permission.SETTINGS_SAML_EDIT, Permission.SETTINGS_SAML_EDIT);
                permissions(auth, "/api/webhooks/**", Permission.SETTINGS_WEBHOOKS_VIEW, Permission.SETTINGS_WEBHOOKS_CREATE,
                    Permission.SETTINGS_WEBHOOKS_EDIT, Permission.SETTINGS_WEBHOOKS_DELETE);
                // The same pattern applies here: SETTINGS_EVENTS_EDIT covers POST, PUT and DELETE.
                permissions(auth, "/api/event-alert-setting/**", Permission.SETTINGS_EVENTS_VIEW,
                    Permission.SETTINGS_EVENTS_EDIT, Permission.SETTINGS_EVENTS_EDIT, Permission.SETTINGS_EVENTS_EDIT);
                auth.requestMatchers(PUT, "/api/discovery/settings").hasAuthority(Permission.SETTINGS_DISCOVERY_EDIT.getCode())
                    .requestMatchers("/api/**").hasAuthority(UserAccount.UI_USER_AUTHORITY)
                    .anyRequest().permitAll();
            })
            .build();
    }

    /**
     * Maps the four HTTP methods to permission codes by argument position: view, create, edit,
     * delete.
     */
    private static void permissions(AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry auth,
            String path, Permission view, Permission create, Permission edit, Permission delete) {
        // The rules compare authorities with getCode(), so an account's authorities must hold the
        // codes, not the enum constant names.
        auth.requestMatchers(GET, path).hasAuthority(view.getCode())
            .requestMatchers(POST, path).hasAuthority(create.getCode())
            .requestMatchers(PUT, path).hasAuthority(edit.getCode())
            .requestMatchers(DELETE, path).hasAuthority(delete.getCode());
    }
}
