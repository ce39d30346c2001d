package portal.domain.platform;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.hibernate.envers.Audited;

import portal.domain.BaseEntity;

/**
 * The host (machine) on which agent containers run.
 */
@Audited
@Entity
@Table(name = "platform")
public class Platform extends BaseEntity<Integer> {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "platform_seq_gen")
    @SequenceGenerator(name = "platform_seq_gen", sequenceName = "platform_platform_id_seq", allocationSize = 1)
    @Column(name = "platform_id")
    private Integer id;

    private String fqdn;

    @Column(name = "ip_address")
    private String ipAddress;

    @Column(name = "operating_system_name")
    private String operatingSystemName;

    @Column(name = "operating_system_version")
    private String operatingSystemVersion;

    private String architecture;

    @Override
    public Integer getId() {
        return id;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getOperatingSystemName() {
        return operatingSystemName;
    }

    public void setOperatingSystemName(String operatingSystemName) {
        this.operatingSystemName = operatingSystemName;
    }

    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public void setOperatingSystemVersion(String operatingSystemVersion) {
        this.operatingSystemVersion = operatingSystemVersion;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }
}
