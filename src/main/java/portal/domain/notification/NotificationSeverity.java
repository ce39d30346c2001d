/*
 * Stores one default severity per notification type in the notification_severity table, both kept
 * as enum names, so renaming a constant breaks loading existing rows. The service reads it by type
 * and falls back to MEDIUM when no row exists.
 */
package portal.domain.notification;

import armrlang.api.core.ArmrSeverity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import portal.domain.BaseEntity;

/**
 * BaseEntity to store notification severity defaults.
 */
@Entity
@Table(name = "notification_severity")
public class NotificationSeverity extends BaseEntity<Integer> {

	private static final long serialVersionUID = 1602525056851173754L;

	/**
	 * Ids come from notif_severity_id_seq, one value drawn per insert since allocationSize is 1.
	 */
	@Id
	@GeneratedValue(
		strategy = GenerationType.AUTO,
		generator = "notification_severity_seq_gen"
	)
	@SequenceGenerator(
		name = "notification_severity_seq_gen",
		sequenceName = "notif_severity_id_seq",
		allocationSize = 1
	)
	@Column(name = "severity_id")
	private Integer id;

	/**
	 * The NotificationType.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "notification_type")
	private NotificationType notificationType;

	/**
	 * The default ArmrSeverity.
	 */
	@Enumerated(EnumType.STRING)
	private ArmrSeverity severity;
	

	public NotificationSeverity() {
		super();
	}

	/**
	 * Leaves id null for the generator to fill on save; with no setters, type and severity are
	 * fixed here.
	 */
	public NotificationSeverity(NotificationType notificationType, ArmrSeverity severity) {
		this.notificationType = notificationType;
		this.severity = severity;
	}

	@Override
	public Integer getId() {
		return id;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

	public ArmrSeverity getSeverity() {
		return severity;
	}

}
