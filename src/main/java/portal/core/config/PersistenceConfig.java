/*
 * Provides a Querydsl query factory over the JPA entity manager and a JDBC-backed ShedLock
 * provider, so that each locked scheduled job runs on only one instance at a time.
 */
package portal.core.config;

import com.querydsl.jpa.JPQLTemplates;
import com.querydsl.jpa.impl.JPAQueryFactory;

import jakarta.persistence.EntityManager;

import javax.sql.DataSource;

import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.provider.jdbctemplate.JdbcTemplateLockProvider;
import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@EnableSchedulerLock(defaultLockAtMostFor = "PT30M")
public class PersistenceConfig {

    @Bean
    public JPAQueryFactory jpaQueryFactory(EntityManager entityManager) {
        // Passing JPQLTemplates.DEFAULT fixes how queries are serialized, instead of letting the
        // factory detect the JPA provider from the entity manager.
        return new JPAQueryFactory(JPQLTemplates.DEFAULT, entityManager);
    }

    /**
     * Locks are stored in a database table reached through this data source. usingDbTime takes
     * lock times from the database clock, so nodes with skewed clocks still agree. The default
     * lockAtMostFor of 30 minutes frees a lock whose holder died without releasing it.
     */
    @Bean
    public LockProvider lockProvider(DataSource dataSource) {
        return new JdbcTemplateLockProvider(JdbcTemplateLockProvider.Configuration.builder()
                .withJdbcTemplate(new JdbcTemplate(dataSource))
                .usingDbTime()
                .build());
    }
}
