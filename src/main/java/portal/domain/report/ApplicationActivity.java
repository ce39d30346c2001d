/*
 * A JPA entity mapped to the activity table that links one notification to one application.
 */
package portal.domain.report;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import portal.domain.BaseEntity;
import portal.domain.application.Application;
import portal.domain.notification.Notification;

@Entity
@Table(name = "activity")
public class ApplicationActivity extends BaseEntity<Integer> {
	private static final long serialVersionUID = 4498138962097062823L;
	/**
	 * Ids come from a database sequence. An allocationSize of 1 means each insert fetches the next
	 * sequence value, so ids match the sequence exactly.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "activity_seq_gen")
	@SequenceGenerator(name = "activity_seq_gen", sequenceName = "activity_activity_id_seq", allocationSize = 1)
	@Column(name = "activity_id")
	private Integer id;

	/**
	 * Many activity rows can reference the same notification.
	 */
	@ManyToOne
	@JoinColumn(name = "notification_id")
	private Notification notification;

	/**
	 * The application is loaded lazily and excluded from JSON, so serializing an activity neither
	 * loads nor includes it.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "application_id")
	@JsonIgnore
	private Application application;

	/**
	 * The no-argument constructor is required by JPA.
	 */
	public ApplicationActivity() {
	}

	public ApplicationActivity(Notification notification, Application application) {
		this.notification = notification;
		this.application = application;
	}

	@Override
	public Integer getId() {
		return id;
	}

	public Notification getNotification() {
		return notification;
	}

	public Application getApplication() {
		return application;
	}
}
