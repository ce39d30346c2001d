package portal.domain.notification;

import armrlang.api.core.ArmrSeverity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import portal.core.serialization.CustomSerializer;
import portal.core.websocket.WebsocketService;
import portal.domain.BaseCrudService;
import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.application.Application;
import portal.domain.application.ApplicationKey;
import portal.domain.email.EmailService;
import portal.domain.event.alert.EventAlert;
import portal.domain.event.alert.setting.EventAlertSetting;
import portal.domain.event.alert.setting.EventAlertSettingMethod;
import portal.domain.instance.Instance;
import portal.domain.mod.ArmrMod;
import portal.domain.policy.Policy;
import portal.domain.report.ActivityRepository;
import portal.domain.report.ApplicationActivity;
import portal.domain.rule.ArmrRuleSummary;
import portal.domain.systemsetting.ArmrPushPolicy;
import portal.domain.team.Team;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.TeamRole;
import portal.domain.useraccount.TeamRoleWithPermissions;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;
import portal.domain.useraccount.UserRole;
import portal.domain.webhook.WebhookSenderService;

/**
 * Service class for managing custom Notification and its Envelopes. Messages
 * are distributed to website users in real time using Spring Websocket.
 */
@Service
public class NotificationService
		extends BaseCrudService<Notification, Notification, NotificationRepository> {

	/**
	 * Used for the failure warnings in saveApplicationActivity and for errors from email and
	 * webhook delivery, which are logged and never rethrown.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

	/**
	 * Fallback when no NotificationSeverity row exists for a type. Event alerts never use it
	 * because their severity is passed in.
	 */
	static final ArmrSeverity DEFAULT_SEVERITY = ArmrSeverity.MEDIUM;

	/**
	 * Autowire the severity repository.
	 */
	@Autowired
	private NotificationSeverityRepository severityRepository;

	/**
	 * Autowire the envelope repository.
	 */
	@Autowired
	private EnvelopeRepository envelopeRepository;

	/**
	 * Autowire the application activity repository.
	 */
	@Autowired
	private ActivityRepository activityRepository;

	/**
	 * Autowire the user account repository.
	 */
	@Autowired
	private UserAccountRepository userAccountRepository;

	/**
	 * Autowire the email service for sending event alert emails to users.
	 */
	@Autowired
	private EmailService emailService;

	/**
	 * Autowire the webhook sender service.
	 */
	@Autowired
	private WebhookSenderService webhookSenderService;

	/**
	 * Each recipient gets their envelope on a topic ending with their own user id.
	 */
	@Autowired
	private WebsocketService websocketService;

	/**
	 * Distributes a notification to all eligible recipient envelopes.
	 * 
	 * @param entity           The entity to log the notification on.
	 * @param notificationType The notification type.
	 * @param team             The team whose members also receive team-aware
	 *                         notifications.
	 * @return The persisted Notification.
	 */
	public Notification sendNotification(BaseEntity<Integer> entity, NotificationType notificationType,
			Optional<Team> team) {

		// Persist the notification
		Notification notification = repository.save(new Notification(notificationType,
				getNotificationSeverityOrDefault(notificationType), entity.getId(), CustomSerializer.toJsonStringOrDefault(entity), currentUser()));

		// Broadcasts the notification to users and persists an envelope for each
		// individual user
		distributeNotification(notification, team);

		// Save the activity using reflection if applicable
		saveApplicationActivity(entity, notification);

		// The notification is saved before envelopes and activity are written, so both can
		// reference the persisted record.
		return notification;
	}

	/**
	 * Without a team, only users holding the type's permission receive it.
	 */
	public void sendNotification(BaseEntity<Integer> entity, NotificationType notificationType) {
		sendNotification(entity, notificationType, Optional.empty());
	}

	/**
	 * Callers save the envelope first, so the pushed payload is the persisted envelope.
	 */
	private void sendWebsocketNotification(String topic, Envelope envelope) {

		// send will send to each individual connected user subscribed to topic
		websocketService.sendNotification(topic, envelope);
	}

	/**
	 * Creates an envelope for each eligible recipient and broadcasts to them using
	 * websocket.
	 * 
	 * @param notification The Notification to broadcast.
	 */
	private void distributeNotification(Notification notification, Optional<Team> team) {

		// Broadcast each envelope to its respective user.
		for (UserAccount subscriber : getNotificationRecipients(notification.getType(), team)) {
			// One envelope per recipient, written even if that user is not connected, so it is
			// kept while the websocket push goes only to connected subscribers.
			Envelope envelope = envelopeRepository.save(new Envelope(notification, subscriber));
			sendWebsocketNotification("/topic/%s/notifications/" + subscriber.getId(), envelope);
		}
	}

	/**
	 * Without a team, recipients are chosen by permission alone.
	 */
	private void distributeNotification(Notification notification) {
		distributeNotification(notification, Optional.empty());
	}

	/**
	 * Retrieve the subscribers who will receive this notification.
	 * 
	 * @param notificationType The notification type.
	 * @param team             The team whose members also receive team-aware
	 *                         notifications.
	 * @return List containing UserAccount objects.
	 */
	List<UserAccount> getNotificationRecipients(NotificationType notificationType, Optional<Team> team) {

		// Retrieve all users that are not per-instance users.
		List<UserAccount> activeUsers = userAccountRepository
				.findAllByDeletedFalseAndInstanceIdIsNull();

		// Determine which users (if any) have the correct permissions or are team
		// members.
		return activeUsers.stream()
				.filter(user -> hasOrgPermission(user, notificationType.getPermission())
						|| isTeamNotification(user, team, notificationType))
				.toList();
	}

	/**
	 * Without a team, team-aware types reach only users holding the type's permission.
	 */
	List<UserAccount> getNotificationRecipients(NotificationType notificationType) {
		return getNotificationRecipients(notificationType, Optional.empty());
	}

	private boolean hasOrgPermission(UserAccount user, Permission permission) {
		// A type with no permission reaches every active non-instance user.
		return permission == null || user.hasPermission(permission);
	}

	private boolean isTeamNotification(UserAccount user, Optional<Team> team,
			NotificationType notificationType) {
		// Team membership counts only when a team is given and the type is team-aware. Otherwise a
		// team member needs the permission like anyone else.
		return (!team.isEmpty() && notificationType.isTeamAware()) ? user.onTeam(team.get()) : false;
	}

	private ArmrSeverity getNotificationSeverityOrDefault(NotificationType notificationType) {

		// No row for the type yields null, which falls back to DEFAULT_SEVERITY.
		NotificationSeverity severityRecord = severityRepository.findByNotificationType(notificationType);
		if (severityRecord != null) {
			return severityRecord.getSeverity();
		}
		return DEFAULT_SEVERITY;
	}

	private UserAccount currentUser() {
		// With no current auditor, the notification records a null user.
		if (auditorService.getCurrentAuditor().isPresent()) {
			return auditorService.getCurrentAuditor().get()
					.getUserAccount();
		}
		return null;
	}

	private void saveApplicationActivity(BaseEntity<Integer> entity, Notification notification) {
		try {
			// getMethod finds only public methods. Entities without getApplication are skipped
			// silently and get no activity.
			Method method = entity.getClass().getMethod("getApplication");
			Application application = (Application) method.invoke(entity);
			// A null application means no activity is recorded. The notification itself is already
			// saved.
			if (application != null) {
				activityRepository.save(new ApplicationActivity(notification, application));
			}

		} catch (SecurityException | NoSuchMethodException e) {
			// Do nothing
		} catch (IllegalArgumentException | IllegalAccessException
				| InvocationTargetException e) {
			// Invocation failures are logged, not rethrown, so the notification stands even when
			// no activity is saved.
			LOG.warn("Could not invoke 'getApplication()' for entity '{}', error: [{}]", entity,
					e.getMessage());
		}
	}

	/**
	 * Sends a batch notification to clients that instances have been deleted.
	 * 
	 * @param instanceIds The IDs of the deleted instances.
	 */
	public void sendInstancesDeletedNotification(List<Integer> instanceIds) {
		NotificationType notificationType = NotificationType.INSTANCES_DELETED;
		// The entity id is null because one notification covers many instances. No activity is
		// saved.
		Notification notification = repository.save(new Notification(notificationType,
				getNotificationSeverityOrDefault(notificationType), null,
				CustomSerializer.toJsonStringOrDefault(new InstancesDeletedNotification(instanceIds)),
				currentUser()));
		distributeNotification(notification);
	}

	/**
	 * Sends a notification of an application key change to clients.
	 * 
	 * @param application      The Application.
	 * @param appKey           The ApplicationKey.
	 * @param notificationType The NotificationType.
	 */
	public void sendApplicationKeyNotification(Application application, ApplicationKey appKey,
			NotificationType notificationType) {
		Notification notification = repository
				.save(new Notification(notificationType,
						getNotificationSeverityOrDefault(notificationType), application.getId(),
						CustomSerializer.toJsonStringOrDefault(
								new ApplicationKeyNotification(application, appKey)),
						currentUser()));
		// An application without a team reaches only permission holders.
		distributeNotification(notification, Optional.ofNullable(application.getTeam()));
		saveApplicationActivity(application, notification);
	}

	/**
	 * Sends a notification about a policy to subscribers and the policy's team.
	 * 
	 * @param policy           The Policy.
	 * @param notificationType The NotificationType.
	 */
	public void sendPolicyNotification(Policy policy, NotificationType notificationType) {
		// A policy without a team reaches only permission holders.
		sendNotification(policy, notificationType, Optional.ofNullable(policy.getTeam()));
	}

	/**
	 * Sends a notification when a policy is updated.
	 * 
	 * @param policy The Policy whose update was handled successfully.
	 */
	public void sendPolicyUpdatedNotification(Policy policy) {
		// This call already tries the reflective getApplication activity on the policy. The loop
		// below adds one activity per listed application.
		Notification notification = sendNotification(policy, NotificationType.POLICY_UPDATED,
				Optional.ofNullable(policy.getTeam()));

		// Saves an ApplicationActivity for each of the policy's applications
		policy.getApplications().ifPresent(applications -> {
			// An absent application list saves no per-application activity.
			for (Application application : applications) {
				activityRepository.save(new ApplicationActivity(notification, application));
			}
		});
	}

	/**
	 * enabled picks ARMR_MOD_ENABLED, otherwise ARMR_MOD_DISABLED. Recipients are chosen by
	 * permission only, with no team.
	 */
	public void sendPolicyModsUpdatedNotification(Policy policy, Set<Integer> modIds, boolean enabled) {
		NotificationType notificationType =
			(enabled)
				? NotificationType.ARMR_MOD_ENABLED
				: NotificationType.ARMR_MOD_DISABLED;
		
		Notification notification = repository
			.save(new Notification(notificationType,
				getNotificationSeverityOrDefault(notificationType), policy.getId(),
				CustomSerializer
					.toJsonStringOrDefault(new PolicyModsUpdatedNotification(policy, modIds)),
				currentUser()));
		distributeNotification(notification);

		// Saves an ApplicationActivity for the policy's application, if any
		saveApplicationActivity(policy, notification);
	}

	public void sendApplicationsUpdatedNotification(Policy policy, NotificationType notificationType,
			List<Application> applications) {
		// Ids go into a set, so duplicate applications appear once in the payload. The loop below
		// still saves one activity per list element, duplicates included.
		Notification notification = repository
				.save(new Notification(notificationType,
						getNotificationSeverityOrDefault(notificationType), policy.getId(),
						CustomSerializer
								.toJsonStringOrDefault(new PolicyApplicationsUpdatedNotification(policy, applications
										.stream().map(app -> app.getId()).collect(Collectors.toSet()))),
						currentUser()));
		distributeNotification(notification, Optional.ofNullable(policy.getTeam()));

		// Saves an ApplicationActivity for each updated application
		for (Application application : applications) {
			activityRepository.save(new ApplicationActivity(notification, application));
		}
	}

	public void sendModCreatedNotification(ArmrMod mod) {
		NotificationType notificationType = NotificationType.ARMR_MOD_CREATED;
		Notification notification = repository
			.save(new Notification(notificationType,
				getNotificationSeverityOrDefault(notificationType), mod.getId(),
				CustomSerializer
					.toJsonStringOrDefault(new ArmrModNotification(mod, mod.getRules())),
				currentUser()));
		// Requires mod.getPolicy() to be non-null. A policy without a team falls back to
		// permission holders only.
		distributeNotification(notification, Optional.ofNullable(mod.getPolicy().getTeam()));

		// Saves an ApplicationActivity for the mod's application, if any
		saveApplicationActivity(mod, notification);
	}

	public void sendPolicyModsCreatedNotification(Policy policy, List<ArmrMod> mods) {
		NotificationType notificationType = NotificationType.ARMR_MODS_CREATED;
		Notification notification = repository
				.save(new Notification(notificationType,
						getNotificationSeverityOrDefault(notificationType), policy.getId(),
						CustomSerializer
								.toJsonStringOrDefault(new PolicyModsCreatedNotification(policy, mods.stream()
										.map(mod -> new ArmrModNotification(mod, mod.getRules())).toList())),
						currentUser()));
		// The payload wraps each mod with its rules, so its size grows with the number of mods and
		// rules.
		distributeNotification(notification, Optional.ofNullable(policy.getTeam()));

		// Saves an ApplicationActivity for the policy's application, if any
		saveApplicationActivity(policy, notification);
	}

	public void sendModNotification(ArmrMod mod, NotificationType notificationType) {
		// Requires mod.getPolicy() to be non-null.
		sendNotification(mod, notificationType, Optional.ofNullable(mod.getPolicy().getTeam()));
	}

	public void sendRuleNotification(ArmrRuleSummary rule, NotificationType notificationType) {
		// Requires rule.getMod() to be non-null. The rule's policy must also be non-null for the
		// team lookup that follows.
		Notification notification = repository
			.save(new Notification(notificationType,
				getNotificationSeverityOrDefault(notificationType), rule.getId(),
				CustomSerializer
					.toJsonStringOrDefault(new ArmrRuleNotification(rule, rule.getMod().getId())),
				currentUser()));
		distributeNotification(notification, Optional.ofNullable(rule.getMod().getPolicy().getTeam()));

		// Saves an ApplicationActivity for the rule's application, if any
		saveApplicationActivity(rule, notification);
	}

	/**
	 * Creates a notification for an incoming event alert and persists envelopes for
	 * each subscribed user.
	 * 
	 * @param alert A new EventAlert.
	 */
	public void sendEventAlertNotification(EventAlert alert, ArmrSeverity severity,
			Set<EventAlertSettingMethod> methods) {

		// Create the Notification object
		Notification notification = repository.save(new Notification(NotificationType.EVENT_ALERT,
				severity, alert.getId(), CustomSerializer.toJsonStringOrDefault(alert), null));

		// Broadcast the notification to every subscriber and add eligible email
		// recipients to list
		List<UserAccount> emailRecipients = new ArrayList<UserAccount>();
		// Requires the alert's instance and that instance's application to be non-null. The
		// application's team may be null.
		for (UserAccount subscriber : getNotificationRecipients(NotificationType.EVENT_ALERT, 
				Optional.ofNullable(alert.getInstance().getApplication().getTeam()))) {
			// The notification records no user, and its severity comes from the caller rather than
			// the severity table.
			sendWebsocketNotification("/topic/%s/notifications/" + subscriber.getId(),
					envelopeRepository.save(new Envelope(notification, subscriber)));

			// Add subscriber to email list if email is a delivery method
			if (methods.contains(EventAlertSettingMethod.EMAIL)
					&& subscriber.isEventAlertEmailSubscription()) {
				// Email needs both the EMAIL method on the alert and the user's own email
				// subscription.
				emailRecipients.add(subscriber);
			}
		}

		// Send an email for the EventAlert, if any eligible subscribers exist
		if (emailRecipients.size() > 0) {
			// An email failure is logged so that the activity and webhook steps still run.
			try {
				emailService.sendEventAlertEmail(alert, emailRecipients);
			} catch (Exception e) {
				LOG.error(String.format("Event alert %s could not be sent.", alert), e);
			}
		}

		// Sends an ApplicationActivity
		activityRepository.save(new ApplicationActivity(notification, alert.getInstance().getApplication()));

		// Send webhook if enabled
		if (methods.contains(EventAlertSettingMethod.WEBHOOK)) {
			// The webhook is sent after the activity is saved. Its failure is logged and does not
			// undo the notification.
			try {
				webhookSenderService.sendEventAlert(alert);
			} catch (Exception e) {
				LOG.error(String.format("Event alert %s could not be sent.", alert), e);
			}
		}
	}

	/**
	 * enabled picks ARMR_RULES_ENABLED, otherwise ARMR_RULES_DISABLED. Unlike the mods variant,
	 * the policy's team also receives it.
	 */
	public void sendPolicyRulesUpdatedNotification(Policy policy, Set<Integer> ruleIds, boolean enabled) {
		NotificationType notificationType =
			(enabled)
				? NotificationType.ARMR_RULES_ENABLED
				: NotificationType.ARMR_RULES_DISABLED;
		
		Notification notification = repository
			.save(new Notification(notificationType,
				getNotificationSeverityOrDefault(notificationType), policy.getId(),
				CustomSerializer
					.toJsonStringOrDefault(new PolicyRulesUpdatedNotification(policy, ruleIds)),
				currentUser()));
		distributeNotification(notification, Optional.ofNullable(policy.getTeam()));

		// Saves an ApplicationActivity for the policy's application, if any
		saveApplicationActivity(policy, notification);
	}

	/**
	 * Sends an event alert error by email and/or webhook, depending on the
	 * setting's delivery methods.
	 * 
	 * @param alertSetting The EventAlertSetting the error belongs to.
	 * @param error        The error message.
	 */
	public void sendEventAlertErrorNotification(EventAlertSetting alertSetting, String error) {

		// Add subscribers who enabled email EventAlert delivery
		List<UserAccount> emailRecipients = new ArrayList<>();
		// No Notification or envelope is stored for errors. Recipients are EVENT_ALERT permission
		// holders, with no team.
		if (alertSetting.getMethods().contains(EventAlertSettingMethod.EMAIL)) {
			for (UserAccount subscriber : getNotificationRecipients(NotificationType.EVENT_ALERT)) {
				if (subscriber.isEventAlertEmailSubscription()) {
					emailRecipients.add(subscriber);
				}
			}
		}

		// Send the email
		if (emailRecipients.size() > 0) {
			// Email and webhook failures are logged separately, so one failing does not stop the
			// other.
			try {
				emailService.sendEventAlertErrorEmail(alertSetting.getSeverity(), error, emailRecipients);
			} catch (Exception e) {
				LOG.error("Event alert error could not be sent.", e);
			}
		}

		// Send the webhook
		if (alertSetting.getMethods().contains(EventAlertSettingMethod.WEBHOOK)) {
			try {
				webhookSenderService.sendEventAlertError(alertSetting.getSeverity(), error);
			} catch (Exception e) {
				LOG.error("Event alert error could not be sent.", e);
			}
		}
	}

	/**
	 * Sends a batch notification of a discovery update to clients.
	 * 
	 * @param notificationType The NotificationType.
	 */
	public void sendDiscoveryUpdatedNotification(NotificationType notificationType) {
		// Stored with no entity id and no payload, so it only signals that a discovery update
		// happened.
		Notification notification = repository.save(new Notification(notificationType,
				getNotificationSeverityOrDefault(notificationType), null, null, currentUser()));
		distributeNotification(notification);
	}

	/**
	 * Sends a batch notification of applications updated during discovery.
	 * 
	 * @param applications     The updated applications.
	 * @param notificationType The NotificationType.
	 */
	public void sendDiscoveryApplicationsUpdatedNotification(List<Application> applications,
			NotificationType notificationType) {
		// The entity id is null because the payload lists every affected application id.
		Notification notification = repository.save(new Notification(notificationType,
				getNotificationSeverityOrDefault(notificationType), null,
				CustomSerializer
						.toJsonStringOrDefault(new ApplicationIdsNotification(
								applications.stream().map(Application::getId).toList())),
				currentUser()));
		distributeNotification(notification);

		// Saves an ApplicationActivity for each updated application
		for (Application application : applications) {
			activityRepository.save(new ApplicationActivity(notification, application));
		}
	}

	/**
	 * Sends an email notification to all subscribers for ARMR rule push.
	 * 
	 * @param armrPushPolicy The ARMR push policy.
	 */
	public void sendArmrPushNotification(ArmrPushPolicy armrPushPolicy) {
		// Recipients are chosen by the ARMR_MODS_CREATED permission. Nothing is persisted or
		// pushed over websocket, and the email subscription flag is not checked.
		List<UserAccount> emailRecipients = getNotificationRecipients(NotificationType.ARMR_MODS_CREATED);

		// An empty recipient list sends no email at all.
		if (emailRecipients.size() > 0) {
			try {
				emailService.sendArmrPushEmail(armrPushPolicy, emailRecipients);
			} catch (Exception e) {
				LOG.error("Error sending ARMR push email", e);
			}
		}
	}

	/**
	 * Sends an update to a UserAccount when their team memberships change.
	 * 
	 * @param user The user whose team memberships changed.
	 */
	public void sendUserTeamsUpdatedNotification(UserAccount user) {
		NotificationType notificationType = NotificationType.USER_TEAMS_UPDATED;
		// Serialised with the Detailed view. Each team role carries its team id, user id, role and
		// that role's permission names.
		Notification notification = repository
				.save(new Notification(notificationType,
						getNotificationSeverityOrDefault(notificationType), user.getId(),
						CustomSerializer.toJsonStringOrDefault(Views.Detailed.class,
								new UserTeamsNotification(user.getTeamRoles().stream()
										.map(teamRole -> new TeamRoleWithPermissions(teamRole.getTeam().getId(),
												teamRole.getUserAccount().getId(), teamRole.getRole(),
												teamRole.getRole().getPermissions().stream()
														.map(permission -> permission.getPermission()).toList()))
										.toList())),
						currentUser()));

		// Only send the notification to the affected user
		sendWebsocketNotification("/topic/%s/notifications/" + user.getId(),
				envelopeRepository.save(new Envelope(notification, user)));
	}

	public void sendTeamNotification(Team team, NotificationType notificationType) {
		// The team is always passed, so members of the team receive team-aware types.
		sendNotification(team, notificationType, Optional.of(team));
	}

	public void sendApplicationNotification(Application application,
			NotificationType notificationType) {
		// An application without a team reaches only permission holders.
		sendNotification(application, notificationType, Optional.ofNullable(application.getTeam()));
	}

	public void sendInstanceNotification(Instance instance, NotificationType type) {
		// An instance with no application, or whose application has no team, reaches only
		// permission holders.
		sendNotification(instance, type,
				instance.getApplication() != null ? Optional.ofNullable(instance.getApplication().getTeam())
						: Optional.empty());
	}

	public void sendTeamUsersAddedNotification(Team team, List<TeamRole> addedUsers) {
		NotificationType notificationType = NotificationType.TEAM_USERS_ADDED;
		// Each added user is sent as team id, user id and role.
		List<TeamRoleWithPermissions> teamUserRoles = addedUsers.stream()
				.map(addedUser -> new TeamRoleWithPermissions(team.getId(),
						addedUser.getUserAccount().getId(), addedUser.getRole()))
				.toList();
		Notification notification = repository
				.save(new Notification(notificationType,
						getNotificationSeverityOrDefault(notificationType), team.getId(),
						CustomSerializer.toJsonStringOrDefault(new TeamUsersUpdatedNotification(team, teamUserRoles)),
						currentUser()));
		// No team is passed, so only permission holders receive it, not the team's own members.
		distributeNotification(notification);
	}

	public void sendTeamUsersRemovedNotification(Team team, Set<Integer> userIds) {
		NotificationType notificationType = NotificationType.TEAM_USERS_REMOVED;
		Notification notification = repository
				.save(new Notification(notificationType,
						getNotificationSeverityOrDefault(notificationType), team.getId(),
						CustomSerializer.toJsonStringOrDefault(new TeamUsersUpdatedNotification(team, userIds)),
						currentUser()));
		// No team is passed, so recipients are permission holders only. The payload carries the
		// removed user ids.
		distributeNotification(notification);
	}

	public void sendTeamUsersUpdatedNotification(Team team, UserAccount user, UserRole role) {
		NotificationType notificationType = NotificationType.TEAM_USERS_UPDATED;
		Notification notification = repository
				.save(new Notification(notificationType,
						getNotificationSeverityOrDefault(notificationType), team.getId(),
						CustomSerializer.toJsonStringOrDefault(new TeamUsersUpdatedNotification(team,
								new TeamRoleWithPermissions(team.getId(), user.getId(), role))),
						currentUser()));
		// No team is passed, so recipients are permission holders only.
		distributeNotification(notification);
	}
}
