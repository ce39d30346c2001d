/*
 * JPA entity for a policy, audited by Hibernate Envers and serialized to JSON with views.
 * Restricted views expose only id, name, description, lastUpdated and team id, while other fields
 * appear in the Detailed view. Applications, mods, the rules file and the team are related
 * entities that are left out of JSON; the named entity graphs let PolicyRepository fetch either
 * the rules file or the applications and team with the policy.
 */
package portal.domain.policy;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.application.Application;
import portal.domain.file.File;
import portal.domain.mod.ArmrMod;
import portal.domain.team.Team;

/**
 * Graph names are referenced as strings by PolicyRepository, so renaming one here requires
 * changing the repository annotations too.
 */
@NamedEntityGraphs({
  @NamedEntityGraph(name = "policyWithRulesFile", attributeNodes = @NamedAttributeNode("rulesFile")),
  @NamedEntityGraph(
      name = "policyWithApplicationsAndTeam",
      attributeNodes = {@NamedAttributeNode("applications"), @NamedAttributeNode("team")})
})
@Entity
@Audited
@Table(name = "policy")
@JsonView(Views.Detailed.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Policy extends BaseEntity<Integer> {
  private static final long serialVersionUID = -2893339446701458092L;

  // allocationSize 1 makes every insert take the next value from policy_policy_id_seq with no id
  // caching.
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "policy_seq_gen")
  @SequenceGenerator(
      name = "policy_seq_gen",
      sequenceName = "policy_policy_id_seq",
      allocationSize = 1)
  @Column(name = "policy_id")
  @JsonView(Views.Restricted.class)
  private Integer id;

  @JsonView(Views.Restricted.class)
  private String name;

  @JsonView(Views.Restricted.class)
  private String description;

  @Column(name = "creation_date")
  @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
  private ZonedDateTime creationDate = ZonedDateTime.now();

  @Column(name = "last_updated")
  @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
  @JsonView(Views.Restricted.class)
  private ZonedDateTime lastUpdated = ZonedDateTime.now();

  // Can be null, so getApplications wraps it in an Optional.
  @JsonIgnore
  @OneToMany(mappedBy = "policy")
  private Set<Application> applications;

  @JsonIgnore @OneToMany(mappedBy = "policy")
  private List<ArmrMod> mods = new ArrayList<>();

  // Lazy and cascading all operations, so saving or deleting the policy also saves or deletes its
  // rules file; findByIdWithRulesFile loads it eagerly.
  @JsonIgnore
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
  @JoinColumn(name = "rules_file_id")
  private File rulesFile;

  @ManyToOne
  @JoinColumn(name = "team_id")
  @NotAudited
  @JsonIgnore
  private Team team;

  public Policy() {}

  // Copies only name and description; id, relations and the rules file stay unset, and both
  // timestamps take the current time.
  public Policy(Policy policy) {
    name = policy.name;
    description = policy.description;
  }

  public Policy(PolicyRequest request) {
    name = request.getName();
    description = request.getDescription();
  }

  @Override
  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ZonedDateTime getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(ZonedDateTime creationDate) {
    this.creationDate = creationDate;
  }

  public ZonedDateTime getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(ZonedDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public Optional<Set<Application>> getApplications() {
    return Optional.ofNullable(applications);
  }

  public void setApplications(Set<Application> applications) {
    this.applications = applications;
  }

  public List<ArmrMod> getMods() {
    return mods;
  }

  public void setMods(List<ArmrMod> mods) {
    this.mods = mods;
  }

  public File getRulesFile() {
    return rulesFile;
  }

  public void setRulesFile(File rulesFile) {
    this.rulesFile = rulesFile;
  }

  public Team getTeam() {
    return team;
  }

  @JsonView(Views.Restricted.class)
  public Integer getTeamId() {
    if (team != null) {
      return team.getId();
    }

    return null;
  }

  public void setTeam(Team team) {
    this.team = team;
  }

  @Override
  public String toStringHook() {
    StringBuilder sb = new StringBuilder();
    sb.append(", name=").append(this.getName());
    sb.append(", description=").append(this.getDescription());
    sb.append(", creationDate=").append(this.getCreationDate());
    sb.append(", lastUpdated=").append(this.getLastUpdated());
    return sb.toString();
  }
}
