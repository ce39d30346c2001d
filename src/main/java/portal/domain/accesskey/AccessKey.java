/*
 * JPA entity for an access key. It holds a generated integer id, a unique public key id, the
 * secret, an enabled flag, an optional owning team and two timestamps. The secret and team are
 * left out of JSON, and toString adds only the key id.
 */
package portal.domain.accesskey;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;

import portal.domain.BaseEntity;
import portal.domain.team.Team;

/**
 * A key pair with which agents sign their requests: the public keyId names the key in the signature header,
 * the secretKey is the HMAC key (stored recoverably, never serialized).
 */
@Entity
@Table(name = "access_key")
public class AccessKey extends BaseEntity<Integer> {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from access_key_access_key_id_seq one value at a time, because allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "access_key_seq_gen")
    @SequenceGenerator(name = "access_key_seq_gen", sequenceName = "access_key_access_key_id_seq", allocationSize = 1)
    @Column(name = "access_key_id")
    private Integer id;

    /**
     * The repository lookup by keyId returns an Optional, which needs at most one row per key id;
     * this uniqueness provides that.
     */
    @Column(name = "key_id", unique = true)
    private String keyId;

    @JsonIgnore
    @Column(name = "secret_key")
    private String secretKey;

    private String description;

    /**
     * New keys start enabled; lookups match only a true flag, so both false and null exclude a
     * key.
     */
    private Boolean enabled = true;

    /**
     * Many keys may share one team, and team_id may be null.
     */
    @ManyToOne
    @JoinColumn(name = "team_id")
    @JsonIgnore
    private Team team;

    /**
     * Set when the object is constructed, in the JVM's default time zone; a loaded entity gets the
     * stored value instead.
     */
    @Column(name = "creation_date")
    private ZonedDateTime creationDate = ZonedDateTime.now();

    /**
     * Has no default, so it stays null until something sets it.
     */
    @Column(name = "last_updated")
    private ZonedDateTime lastUpdated;

    public AccessKey() {}

    @Override
    public Integer getId() {
        return id;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Team getTeam() {
        return team;
    }

    @Override
    public String toStringHook() {
        // Only the public key id is added, so toString never prints the secret.
        return ", keyId=" + keyId;
    }
}
