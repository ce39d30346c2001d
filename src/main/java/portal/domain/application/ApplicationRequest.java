/*
 * Carries the fields of an application create or update request, checked by Bean Validation
 * annotations. The optional values come back as Optional, so callers can tell an unset value from
 * a set one.
 */
package portal.domain.application;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import portal.domain.TeamAssignmentRequest;
import portal.domain.discovery.DiscoveryEnabled;

public class ApplicationRequest extends TeamAssignmentRequest {

    @NotBlank
    @Size(max = 128)
    private String name;

    private String description;
    /**
     * Required; the remaining fields carry no constraint and may be null.
     */
    @NotNull
    private OperatingSystem operatingSystem;
    private Database database;
    private Integer policyId;
    private DiscoveryEnabled discoveryEnabled;
    /**
     * No range constraint applies, so zero or negative values pass validation.
     */
    private Integer purgeIntervalInHours;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unlike the optional fields below, description and database are returned as possibly-null
     * values, not as Optional.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    /**
     * Optional.ofNullable turns a missing policyId into an empty Optional.
     */
    public Optional<Integer> getPolicyId() {
        return Optional.ofNullable(policyId);
    }

    public void setPolicyId(Integer policyId) {
        this.policyId = policyId;
    }

    public Optional<DiscoveryEnabled> getDiscoveryEnabled() {
        return Optional.ofNullable(discoveryEnabled);
    }

    public void setDiscoveryEnabled(DiscoveryEnabled discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    public Optional<Integer> getPurgeIntervalInHours() {
        return Optional.ofNullable(purgeIntervalInHours);
    }

    public void setPurgeIntervalInHours(Integer purgeIntervalInHours) {
        this.purgeIntervalInHours = purgeIntervalInHours;
    }
}
