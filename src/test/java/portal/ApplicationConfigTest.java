/*
 * Starts the full application context through ApiTestSupport. It then checks that the bean named
 * applicationId is a String of exactly ten characters.
 */
package portal;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ApplicationConfigTest extends ApiTestSupport {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStarts() {
        assertThat(context.getBean("applicationId", String.class)).hasSize(10);
    }
}
