/*
 * Boots the Spring application and declares its container-wide configuration: scheduling, async
 * proxies, transactions, Spring Data web paging, Elasticsearch properties, and LDAP repository
 * auto-configuration excluded. The class also supplies the Jackson modules, the 404 fallback view,
 * a per-process application id and the Tomcat factory. The default JVM time zone is forced to UTC
 * once the bean is constructed.
 */
package portal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.datatype.hibernate6.Hibernate6Module;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import org.apache.catalina.connector.Connector;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.ldap.LdapRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorViewResolver;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.web.config.EnableSpringDataWebSupport;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.servlet.ModelAndView;

import portal.core.config.ElasticsearchProperties;

@EnableScheduling
@SpringBootApplication(exclude = LdapRepositoriesAutoConfiguration.class)
@EnableSpringDataWebSupport(pageSerializationMode = EnableSpringDataWebSupport.PageSerializationMode.VIA_DTO)
@EnableTransactionManagement
@EnableAsync(proxyTargetClass = true)
@EnableConfigurationProperties({ElasticsearchProperties.class})
public class ApplicationConfig {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationConfig.class);
    // Generated once per JVM start as ten random alphanumeric characters, so every restart yields
    // a different id; it is exposed through the applicationId bean.
    private static final String APPLICATION_ID = RandomStringUtils.randomAlphanumeric(10);

    // Defaults to 0 when the property is absent, which servletContainer treats as "no extra HTTP
    // connector".
    @Value("${server.http.port:0}")
    private int httpPort;

    @PostConstruct
    void started() {
        // Changes the JVM-wide default, so any date formatting or LocalDateTime conversion that
        // relies on the default zone uses UTC after this bean is initialised.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    public static void main(String[] args) {
        ApplicationContext appContext = SpringApplication.run(ApplicationConfig.class, args);
        LOG.debug("Active profiles: " + Arrays.toString(appContext.getEnvironment().getActiveProfiles()));
    }

    @Bean
    public com.fasterxml.jackson.databind.Module jacksonHibernateModule() {
        final Hibernate6Module hibernate6Module = new Hibernate6Module();
        // With this feature off, the module no longer skips properties marked with the JPA
        // transient annotation, so Jackson serialises them like other properties.
        hibernate6Module.disable(Hibernate6Module.Feature.USE_TRANSIENT_ANNOTATION);
        return hibernate6Module;
    }

    @Bean
    public com.fasterxml.jackson.databind.Module jacksonParameterNamesModule() {
        // PROPERTIES mode makes Jackson bind constructor arguments by their compiled parameter
        // names, including single-argument constructors, instead of treating them as delegating
        // creators.
        return new ParameterNamesModule(JsonCreator.Mode.PROPERTIES);
    }

    @Bean
    ErrorViewResolver supportPathBasedLocationStrategyWithoutHashes() {
        return new ErrorViewResolver() {

            @Override
            public ModelAndView resolveErrorView(HttpServletRequest request, HttpStatus status, Map<String, Object> model) {
                // A 404 is answered with index.html and status 200, so any unmapped path loads the
                // single-page entry view; every other status returns null, leaving the default
                // error resolution in charge.
                return status == HttpStatus.NOT_FOUND ? new ModelAndView("index.html", Collections.emptyMap(), HttpStatus.OK) : null;
            }
        };
    }

    @Bean
    String applicationId() {
        return APPLICATION_ID;
    }

    @Bean
    public ServletWebServerFactory servletContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        // Only a positive port adds a second plain HTTP/1.1 NIO connector alongside the main
        // server port; 0 or a negative value leaves the factory with its single default connector.
        if (httpPort > 0) {
            Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setPort(httpPort);
            tomcat.addAdditionalTomcatConnectors(connector);
        }
        return tomcat;
    }

}
