/*
 * Common interface for sending mail, letting a fixed sender ignore runtime mail server settings.
 */
package portal.domain.email;

public interface EmailSender {
  boolean isConfigurable();

  void configure(String host, Integer port, String username, String password, String fromName, String fromEmail);

  void sendEmail(String to, String subject, String htmlBody, String textBody);
}
