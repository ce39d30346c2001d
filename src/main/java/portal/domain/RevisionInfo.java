/*
 * Hibernate Envers stores one row in revinfo per revision. Each row holds a sequence-generated
 * revision number, the revision timestamp, and the user account id that RevisionInfoListener sets
 * before the row is written.
 */
package portal.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * Revision information for all revised entities.
 */
@Entity
@Table(name = "revinfo")
@RevisionEntity(RevisionInfoListener.class)
public class RevisionInfo extends BaseEntity<Integer> {
  /**
   * allocationSize = 1 takes one value from revinfo_rev_id_seq per revision, so the database
   * sequence is expected to step by one.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "revinfo_seq_gen")
  @SequenceGenerator(name = "revinfo_seq_gen", sequenceName = "revinfo_rev_id_seq", allocationSize = 1)
  @RevisionNumber
  @Column(name = "rev_id")
  private int id;

  /**
   * Envers fills this in when the revision is created; for a long field it is epoch milliseconds.
   */
  @RevisionTimestamp
  @Column(name = "rev_timestamp")
  private long timestamp;

  /**
   * A primitive int, so it is never null; 0 stands for the system user, as set by
   * RevisionInfoListener.SYSTEM_USER_ID.
   */
  @Column(name = "user_account_id")
  private int userAccountId;

  @Override
  public Integer getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setUserAccountId(int userAccountId) {
    this.userAccountId = userAccountId;
  }

  public int getUserAccountId() {
    return userAccountId;
  }
}
