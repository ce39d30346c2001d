package portal.domain.email;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Renders the e-mail templates under {@code classpath:templates/}.
 * A name such as {@code email/en/otp/otp} resolves to {@code templates/email/en/otp/otp.txt} (TEXT mode)
 * or {@code templates/email/en/otp/otp.html} (HTML mode). A missing template throws Thymeleaf's
 * {@link org.thymeleaf.exceptions.TemplateInputException}.
 * <p>
 * The two engines are private to this service (not beans), so Boot's own web-view template engine and
 * view resolver are left as they are.
 */
@Service
public class TemplateService {

  /**
   * Each engine is built once per service instance. The resolver caches parsed templates, so
   * classpath edits need a restart.
   */
  private final TemplateEngine textEngine = createEngine(TemplateMode.TEXT, ".txt");
  private final TemplateEngine htmlEngine = createEngine(TemplateMode.HTML, ".html");

  public String generatePlainTextContent(String template, Map<String, Object> variables) {
    // The locale is fixed to English; the language comes from the template path instead, such as
    // email/en/...
    return textEngine.process(template, new Context(Locale.ENGLISH, variables));
  }

  public String generateHtmlContent(String template, Map<String, Object> variables) {
    return htmlEngine.process(template, new Context(Locale.ENGLISH, variables));
  }

  private static TemplateEngine createEngine(TemplateMode mode, String suffix) {
    final ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
    // No leading slash, because class-loader lookups are relative to the classpath root.
    resolver.setPrefix("templates/");
    resolver.setSuffix(suffix);
    resolver.setTemplateMode(mode);
    // Templates are read as UTF-8 whatever the platform default charset is.
    resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
    final SpringTemplateEngine engine = new SpringTemplateEngine();
    engine.setTemplateResolver(resolver);
    return engine;
  }
}
