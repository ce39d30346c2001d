/*
 * Builds and sends the portal's emails: password reset, onboarding, unlock, one-time password,
 * event alerts, alert errors, unsubscribe notices, ARMR push notices and mail server tests. Except
 * for testEmailSettings, each public method first calls configureEmailSenderIfEnabled, which loads
 * the stored mail server settings into a configurable EmailSender and stops the send when those
 * settings are missing or disabled. It then fills a variable map and picks a subject, either from
 * a classpath text file or a subject template, each with a fixed fallback. The private sendEmail
 * adds shared variables, renders plain text and HTML through TemplateService and passes both to
 * EmailSender.
 */
package portal.domain.email;

import armrlang.api.core.ArmrSeverity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.mail.MailException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.thymeleaf.exceptions.TemplateInputException;

import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidOperationException;
import portal.domain.event.alert.EventAlert;
import portal.domain.systemsetting.ArmrPushPolicy;
import portal.domain.systemsetting.MailServerSettings;
import portal.domain.systemsetting.McAddressSettings;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

@Service
public class EmailService {
  private final static Logger LOG = LoggerFactory.getLogger(EmailService.class);

  /**
   * Chooses the https or http scheme when getBaseURL builds the address from McAddressSettings.
   */
  @Value("${server.ssl.enabled}")
  boolean isSSLEnabled;

  /**
   * The empty default after the colon makes a missing property an empty string, so getBaseURL
   * falls back to McAddressSettings.
   */
  @Value("${portal.ui.baseUrl:}")
  String uiBaseUrl;

  /**
   * The subject files below are read on each send by readSubjectFromFile, and each caller supplies
   * its own fallback subject.
   */
  @Value("classpath:templates/email/en/forgotten-password/_subject.txt")
  private Resource forgottenEmailSubjectFile;

  @Value("classpath:templates/email/en/test-mail-server/_subject.txt")
  Resource testEmailSubjectFile;

  @Value("classpath:templates/email/en/onboarding/_subject.txt")
  private Resource onboardingEmailSubjectFile;

  @Value("classpath:templates/email/en/unlock/_subject.txt")
  private Resource unlockEmailSubjectFile;

  @Value("classpath:templates/email/en/armr-push/_subject.txt")
  private Resource armrPushEmailSubjectFile;

  /**
   * Passed to every template by sendEmail.
   */
  @Value("${portal.multitenancy.enabled}")
  private boolean isMultiTenantMode;

  @Autowired
  private TemplateService templateService;

  @Autowired
  private SystemSettingService systemSettingService;

  @Autowired
  private JwtService jwtService;

  /**
   * Which implementation is injected depends on the portal.email.sender property, which selects
   * SesEmailSender or SpringEmailSender.
   */
  @Autowired
  private EmailSender emailSender;

  /**
   * Runs through Spring's async executor when called through the bean proxy, so the caller does
   * not wait and exceptions thrown here never reach the caller.
   */
  @Async
  public void sendForgottenPasswordEmail(String firstname, String email, String username, String token) {

    // When mail is disabled or unset, the request is dropped with only a warning logged.
    if (!configureEmailSenderIfEnabled()) {
      return;
    }

    Map<String, Object> variables = new HashMap<>();
    variables.put("firstname", firstname);
    variables.put("email", email);
    variables.put("username", username);
    variables.put("link", getBaseURL() + "/reset-password/" + token);
    String subject = readSubjectFromFile(forgottenEmailSubjectFile, "[Examplesoft] Forgotten Password");

    sendEmail(email, subject, "email/en/forgotten-password/forgotten-password", variables);
  }

  String getBaseURL() {
    if (StringUtils.isNotEmpty(uiBaseUrl)) {
      return uiBaseUrl;
    } else {
      final McAddressSettings settings = systemSettingService.loadMcAddressSettings();
      return (isSSLEnabled ? "https://" : "http://") + settings.getLbUiHost() + ":" + settings.getLbUiPort();
    }
  }

  /**
   * Only IOException and FileSystemNotFoundException lead to the fallback subject, and each
   * failure is logged as a warning.
   */
  private String readSubjectFromFile(Resource subjectFile, String failOverSubject) {
    String subject;
    // "\\Z" as delimiter reads the whole file in one token
    try (Scanner scanner = new Scanner(subjectFile.getInputStream())) {
      // \Z matches before a final line terminator, so a trailing newline in the file is not part
      // of the subject.
      subject = scanner.useDelimiter("\\Z").next();
    } catch (IOException | FileSystemNotFoundException ex) {
      LOG.warn(String.format("Failed reading subject from file %s: %s", subjectFile.getFilename(), ex.getMessage()));
      subject = failOverSubject;
    }
    return subject;
  }

  /**
   * Recipients with a null or empty address are skipped with a warning rather than an exception,
   * so callers cannot tell the mail was not sent.
   */
  private void sendEmail(String recipient, String subject, String template, Map<String, Object> variables) {

    if (StringUtils.isEmpty(recipient)) {
      LOG.warn("Unable to send email to user without an email address");
      return;
    }

    // This writes into the caller's map, so in the per-recipient loops these keys are simply
    // overwritten with the same values each time.
    variables.put("baseUrl", getBaseURL());
    variables.put("isMultiTenantMode", isMultiTenantMode);

    // The same template name is passed for both formats, and TemplateService decides how each is
    // rendered.
    final String plainText = templateService.generatePlainTextContent(template, variables);
    final String html = templateService.generateHtmlContent(template, variables);
    emailSender.sendEmail(recipient, subject, html, plainText);
  }

  /**
   * A non-configurable sender returns true without loading any settings. A configurable one is
   * reconfigured on every send, so changed stored settings apply to the next mail.
   */
  private boolean configureEmailSenderIfEnabled() {
    if (emailSender.isConfigurable()) {
      final MailServerSettings mailServerSettings = systemSettingService.loadEmailSettings();
      if (mailServerSettings != null && mailServerSettings.isEnabled()) {
        emailSender.configure(mailServerSettings.getHost(), mailServerSettings.getPort(), mailServerSettings.getUsername(),
            mailServerSettings.getPassword(), mailServerSettings.getFromName(), mailServerSettings.getFromAddress());
      } else {
        LOG.warn("Cannot send email as email sender is not configured");
        return false;
      }
    }
    return true;
  }

  /**
   * Not async, so a MailException from the test send reaches the caller as an
   * InvalidOperationException with ErrorCode.MAIL_CONFIGURATION. The given settings are applied
   * directly, even if stored mail is disabled.
   */
  public void testEmailSettings(UserAccount recipient, MailServerSettings settings) {
    emailSender.configure(settings.getHost(), settings.getPort(), settings.getUsername(), settings.getPassword(),
        settings.getFromName(), settings.getFromAddress());

    Map<String, Object> variables = new HashMap<>();
    variables.put("firstname", recipient.getFirstName());

    final String subject = readSubjectFromFile(testEmailSubjectFile, "[Examplesoft] Test successful");

    try {
      // An empty recipient address returns quietly from sendEmail, so no test mail goes out and no
      // error is raised.
      sendEmail(recipient.getEmail(), subject, "email/en/test-mail-server/test-mail-server", variables);
    } catch (MailException me) {
      LOG.warn("Unable to send test email", me);
      throw new InvalidOperationException(ErrorCode.MAIL_CONFIGURATION, me.getMessage());
    } finally {
      // restore the sender to the stored settings after the test
      configureEmailSenderIfEnabled();
    }
  }

  /**
   * The fallback is built first, for example severity HIGH gives "... Event notification for
   * HIGH". It is replaced by the rendered template unless the template cannot be loaded.
   */
  private String composeEventAlertSubjectFromTemplate(Map<String, Object> variables) {
    String subject = "[Examplesoft] Event notification for " + variables.get("severity");
    String subjectTemplate = "email/en/event-alert/_subject";
    try {
      subject = templateService.generatePlainTextContent(subjectTemplate, variables);
    } catch (TemplateInputException e) {
      LOG.warn(String.format("Subject file could not be found at %s", subjectTemplate));
    }
    return subject;
  }

  /**
   * Not async, so it runs on the caller's thread and sends to recipients one at a time.
   */
  public void sendEventAlertEmail(EventAlert alert, List<UserAccount> recipients) throws URISyntaxException {

    if (!configureEmailSenderIfEnabled()) {
      return;
    }

    Map<String, Object> variables = new HashMap<>();
    variables.put("severity", alert.getSeverity());
    variables.put("rule", alert.getRule());
    variables.put("occurrences", alert.getOccurrences());
    variables.put("instanceName", alert.getInstance().getAlias());
    variables.put("application", alert.getInstance().getApplication().getName());
    // toURI can throw URISyntaxException here, before any mail is sent, and that exception
    // propagates to the caller.
    variables.put("link", alert.toURI(getBaseURL()));

    // The subject is rendered once, before the loop, so it sees only the alert variables and never
    // a recipient's firstname or unsubscribeLink.
    final String subject = composeEventAlertSubjectFromTemplate(variables);
    // One map is reused for every recipient, with firstname and unsubscribeLink overwritten each
    // time. The catch logs a failed recipient and moves on to the next one.
    recipients.forEach(recipient -> {
      try {
        variables.put("firstname", recipient.getFirstName());
        variables.put("unsubscribeLink", createUnsubscribeURL(recipient, TokenType.EVENT_ALERT));
        sendEmail(recipient.getEmail(), subject, "email/en/event-alert/event-alert", variables);
      } catch (Exception ex) {
        LOG.error(String.format("Event alert %s email could not be sent to %s.", alert, recipient), ex);
      }
    });
  }

  /**
   * Same flow as sendEventAlertEmail, but it carries an error text instead of alert details and
   * uses the same EVENT_ALERT unsubscribe token type.
   */
  public void sendEventAlertErrorEmail(ArmrSeverity severity, String error, List<UserAccount> recipients) {

    if (!configureEmailSenderIfEnabled()) {
      return;
    }

    Map<String, Object> variables = new HashMap<>();
    variables.put("severity", severity);
    variables.put("error", error);

    final String subject = composeEventAlertErrorSubjectFromTemplate(variables);
    recipients.forEach(recipient -> {
      try {
        variables.put("firstname", recipient.getFirstName());
        variables.put("unsubscribeLink", createUnsubscribeURL(recipient, TokenType.EVENT_ALERT));
        sendEmail(recipient.getEmail(), subject, "email/en/event-alert-error/event-alert-error", variables);
      } catch (Exception ex) {
        LOG.error(String.format("Event alert error email could not be sent to %s.", recipient), ex);
      }
    });
  }

  private String composeEventAlertErrorSubjectFromTemplate(Map<String, Object> variables) {
    String subject = "[Examplesoft] Notification error for " + variables.get("severity") + " severity events";
    String subjectTemplate = "email/en/event-alert-error/_subject";
    try {
      subject = templateService.generatePlainTextContent(subjectTemplate, variables);
    } catch (TemplateInputException e) {
      LOG.warn(String.format("Subject file could not be found at %s", subjectTemplate));
    }
    return subject;
  }

  /**
   * Sends one mail to a user removed from event alerts, with the subject template able to use
   * firstname.
   */
  public void sendEventAlertUnsubscribeEmail(UserAccount subscriber) {
    if (!configureEmailSenderIfEnabled()) {
      return;
    }

    Map<String, Object> variables = new HashMap<>();
    variables.put("firstname", subscriber.getFirstName());
    final String subject = composeEventAlertUnsubscribeSubjectFromTemplate(variables);
    sendEmail(subscriber.getEmail(), subject, "email/en/event-alert-unsubscribe/event-alert-unsubscribe", variables);
  }

  /**
   * Falls back to the fixed text if the subject template cannot be loaded.
   */
  private String composeEventAlertUnsubscribeSubjectFromTemplate(Map<String, Object> variables) {
    String subject = "[Examplesoft] Your administrator has unsubscribed you from event alerts";
    String subjectTemplate = "email/en/event-alert-unsubscribe/_subject";
    try {
      subject = templateService.generatePlainTextContent(subjectTemplate, variables);
    } catch (TemplateInputException e) {
      LOG.warn(String.format("Subject file could not be found at %s", subjectTemplate));
    }
    return subject;
  }

  /**
   * Renders the OTP subject with the same variables as the body, keeping the fixed text if the
   * template cannot be loaded.
   */
  private String composeOtpSubjectFromTemplate(Map<String, Object> variables) {
    String subject = "[Examplesoft] Your One Time Password";
    String subjectTemplate = "email/en/otp/_subject";
    try {
      subject = templateService.generatePlainTextContent(subjectTemplate, variables);
    } catch (TemplateInputException e) {
      LOG.warn(String.format("Subject file could not be found at %s", subjectTemplate));
    }
    return subject;
  }

  /**
   * The token comes from jwtService for this user and token type, and it is appended after
   * /email-unsubscribe/ on the base URL.
   */
  private String createUnsubscribeURL(UserAccount subscriber, TokenType tokenType) {
    return getBaseURL() + "/email-unsubscribe/" + jwtService.obfuscatedTokenFor(subscriber, tokenType);
  }

  /**
   * Async, so the caller does not wait for the send. orgId appears only in the template variables
   * and the log line.
   */
  @Async
  public void sendOnboardingEmail(UserAccount user, String orgId) {

    if (!configureEmailSenderIfEnabled()) {
      return;
    }

    Map<String, Object> variables = new HashMap<>();
    variables.put("username", user.getUsername());
    variables.put("firstName", user.getFirstName());
    variables.put("orgId", orgId);
    // Uses the user's reset password token, so that token must be set before this is called.
    variables.put("link", getBaseURL() + "/create-password/" + user.getResetPasswordToken());
    String subject = readSubjectFromFile(onboardingEmailSubjectFile, "[Examplesoft] Your Examplesoft Portal Account");

    LOG.info("Sending onboarding email to " + user.getEmail() + " in " + orgId);
    sendEmail(user.getEmail(), subject, "email/en/onboarding/onboarding", variables);
  }

  /**
   * Async. The unlock link also carries the user's reset password token, so it must be set before
   * the call.
   */
  @Async
  public void sendUnlockAccountEmail(UserAccount user) {

    if (!configureEmailSenderIfEnabled()) {
      return;
    }

    Map<String, Object> variables = new HashMap<>();
    variables.put("firstName", user.getFirstName());
    variables.put("link", getBaseURL() + "/unlock-account/" + user.getResetPasswordToken());
    String subject = readSubjectFromFile(unlockEmailSubjectFile, "[Examplesoft] Unlock your Account");

    sendEmail(user.getEmail(), subject, "email/en/unlock/unlock", variables);
  }

  /**
   * Async. The code comes from user.getMfaCode(), so it must be set on the user before the call.
   */
  @Async
  public void sendOtpEmail(UserAccount user) {

    if (!configureEmailSenderIfEnabled()) {
      return;
    }

    Map<String, Object> variables = new HashMap<>();
    variables.put("firstName", user.getFirstName());
    variables.put("code", user.getMfaCode());

    final String subject = composeOtpSubjectFromTemplate(variables);
    sendEmail(user.getEmail(), subject, "email/en/otp/otp", variables);
  }

  /**
   * Async. The subject file is read once for all recipients.
   */
  @Async
  public void sendArmrPushEmail(ArmrPushPolicy armrPushPolicy, List<UserAccount> recipients) {
    if (!configureEmailSenderIfEnabled()) {
      return;
    }

    final String subject = readSubjectFromFile(armrPushEmailSubjectFile, "[Examplesoft] New ARMR applied");

    Map<String, Object> variables = new HashMap<>();
    // true only when the policy is ON_ENABLED. Every other policy value, including null, gives
    // false.
    variables.put("enabled", armrPushPolicy == ArmrPushPolicy.ON_ENABLED);

    recipients.forEach(recipient -> {
      try {
        // The key is firstName with a capital N, while the event alert templates use firstname, so
        // the variable name must match each template. A failure for one recipient is logged and
        // the loop continues.
        variables.put("firstName", recipient.getFirstName());
        sendEmail(recipient.getEmail(), subject, "email/en/armr-push/armr-push", variables);
      } catch (Exception ex) {
        LOG.error(String.format("ARMR push email could not be sent to %s.", recipient), ex);
      }
    });
  }
}
