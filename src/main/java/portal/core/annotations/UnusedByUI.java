package portal.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks declarations that are not used by the UI.
 */
@Target({ ElementType.TYPE, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface UnusedByUI {

    // Free-text explanation, empty when omitted. It is retained at runtime, so it can be read by
    // reflection.
    String reason() default "";
}
