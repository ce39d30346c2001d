/*
 * JPA entity for the audited "container" table, recording where an agent lives and which runtime
 * (home, version, language) it runs on, plus the Platform it belongs to. Hibernate Envers keeps
 * revision history because of @Audited. Ids come from a database sequence. The platform link is
 * lazy, so it is only loaded when first accessed.
 */
package portal.domain.container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.hibernate.envers.Audited;

import portal.domain.BaseEntity;
import portal.domain.instance.InstanceRuntimeLanguage;
import portal.domain.platform.Platform;

@Audited
@Entity
@Table(name = "container")
public class Container extends BaseEntity<Integer> {

    private static final long serialVersionUID = 8122947820073485366L;

    /**
     * With allocationSize=1 Hibernate reserves no block of ids, so each insert takes exactly one
     * value from container_container_id_seq.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO, generator="container_seq_gen" )
    @SequenceGenerator(name = "container_seq_gen", sequenceName = "container_container_id_seq" , allocationSize=1 )
    @Column(name = "container_id")
    private Integer id;

    @Column(name = "agent_path")
    private String agentPath;

    @Column(name = "runtime_home")
    private String runtimeHome;

    @Column(name = "runtime_version")
    private String runtimeVersion;

    /**
     * Stored as the enum constant's name, so renaming a constant in InstanceRuntimeLanguage leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "runtime_language")
    private InstanceRuntimeLanguage runtimeLanguage;

    /**
     * Lazy loading means getPlatform may need an open persistence session. The cascade set leaves
     * out REMOVE, so deleting a container leaves its platform row in place, while saving or
     * merging a container also saves or merges a new or changed platform.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name = "platform_id")
    private Platform platform;

    /**
     * Supplies the Integer id that BaseEntity<Integer> asks for.
     */
    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAgentPath() {
        return agentPath;
    }

    public void setAgentPath(String agentPath) {
        this.agentPath = agentPath;
    }

    public String getRuntimeHome() {
        return runtimeHome;
    }

    public void setRuntimeHome(String runtimeHome) {
        this.runtimeHome = runtimeHome;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public void setRuntimeVersion(String runtimeVersion) {
        this.runtimeVersion = runtimeVersion;
    }

    public InstanceRuntimeLanguage getRuntimeLanguage() {
        return runtimeLanguage;
    }

    public void setRuntimeLanguage(InstanceRuntimeLanguage runtimeLanguage) {
        this.runtimeLanguage = runtimeLanguage;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

}
