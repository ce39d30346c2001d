/*
 * EmailSender backed by a Spring JavaMailSenderImpl, active when portal.email.sender is spring.
 * Settings given to configure are kept on the injected mail sender and in the from field until the
 * next configure call, and sendEmail uses whatever was last set.
 */
package portal.domain.email;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "portal.email.sender", havingValue = "spring")
public class SpringEmailSender implements EmailSender {

  @Autowired
  private JavaMailSenderImpl javaMailSender;

  @Value("${portal.multitenancy.enabled}")
  boolean isMultiTenantMode;

  @Value("${portal.email.from}")
  String from;

  /**
   * Not configurable in multi-tenant mode, so EmailService then sends with the startup mail
   * settings and the portal.email.from address.
   */
  @Override
  public boolean isConfigurable() {
    return !isMultiTenantMode;
  }

  @Override
  public void configure(String host, Integer port, String username, String password, String fromName, String fromEmail) {
    javaMailSender.setHost(host);
    javaMailSender.setPort(port);
    javaMailSender.setUsername(username);
    javaMailSender.setPassword(password);
    from = fromName + " <" + fromEmail + ">";
  }

  @Override
  public void sendEmail(String to, String subject, String htmlBody, String textBody) {
    // The preparator runs inside send. Multipart mode lets setText store the plain text and HTML
    // versions together, with plain text first.
    MimeMessagePreparator messagePreparator = mimeMessage -> {
      MimeMessageHelper messageHelper = new MimeMessageHelper(mimeMessage, true);
      messageHelper.setFrom(from);
      messageHelper.setTo(to);
      messageHelper.setSubject(subject);
      messageHelper.setText(textBody, htmlBody);
    };

    // A MailException thrown here propagates, which testEmailSettings relies on to report a bad
    // configuration.
    javaMailSender.send(messagePreparator);
  }
}
