package portal.domain.agent;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import portal.domain.BaseRequest;
import portal.domain.instance.InstanceRuntimeLanguage;

public abstract class BaseAgentRequest extends BaseRequest
{
    /**
     * A fully-qualified domain name (FQDN) is the complete domain name of a host.
     */
    @NotNull(groups = OnboardAgentValidation.class)
    @Size(max = 255)
    private String fqdn;

    /**
     * An IP address is an identifying number for a piece of network hardware.
     */
    @Size(max = 128)
    private String ipAddress;

    /**
     * An name is the human readable name platform.
     */
    @Size(max = 255)
    private String operatingSystemName;

    /**
     * An version is the version for the platform.
     */
    @Size(max = 128)
    private String operatingSystemVersion;

    /**
     * An architecture is the physical platform's architecture.
     */
    @Size(max = 128)
    private String architecture;

    /**
     * The agent executable on the host is used by the application.
     */
    private String agentPath;

    /**
     * The application is executed on the host.
     */
    private String applicationPath;

    /**
     * The application args are passed as arguments to the executed application.
     */
    private String applicationArgs;

    /**
     * A name is an alias given by the end user to an instance of the agent
     */
    private String name;

    /**
     * The version of the agent being reported
     */
    @Size(max = 128)
    private String version;

    /**
     * The product the agent is deployed against
     */
    @Size(max = 128)
    private String product;

    /**
     * The version of the ARMR instance being reported
     */
    private String armrVersion;

    /**
     * The models of the ARMR instance being reported
     */
    private List<String> armrModels;

    /**
     * The home for the Java used to execute application on the host.
     */
    private String hostJavaHome;

    /**
     * The version of the Java on the host used to execute application.
     */
    @Size(max = 128)
    private String hostJavaVersion;

    /**
     * The home for the runtime used to execute application on the host.
     */
    private String runtimeHome;

    /**
     * The version of the runtime on the host used to execute application.
     */
    @Size(max = 128)
    private String runtimeVersion;

    /**
     * The programming language the application is written in
     */
    private InstanceRuntimeLanguage runtimeLanguage;

    interface OnboardAgentValidation
    {
    }

    public String getFqdn()
    {
        return fqdn;
    }

    public void setFqdn(String fqdn)
    {
        this.fqdn = fqdn;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getOperatingSystemName()
    {
        return operatingSystemName;
    }

    public void setOperatingSystemName(String operatingSystemName)
    {
        this.operatingSystemName = operatingSystemName;
    }

    public String getOperatingSystemVersion()
    {
        return operatingSystemVersion;
    }

    public void setOperatingSystemVersion(String operatingSystemVersion)
    {
        this.operatingSystemVersion = operatingSystemVersion;
    }

    public String getArchitecture()
    {
        return architecture;
    }

    public void setArchitecture(String architecture)
    {
        this.architecture = architecture;
    }

    public String getAgentPath()
    {
        return agentPath;
    }

    public void setAgentPath(String agentPath)
    {
        this.agentPath = agentPath;
    }

    /**
     * The hostJava pair is read only for API version V0. Later versions send runtimeHome and
     * runtimeVersion for the same container fields.
     */
    public String getHostJavaHome()
    {
        return hostJavaHome;
    }

    public void setHostJavaHome(String hostJavaHome)
    {
        this.hostJavaHome = hostJavaHome;
    }

    public String getHostJavaVersion()
    {
        return hostJavaVersion;
    }

    public void setHostJavaVersion(String hostJavaVersion)
    {
        this.hostJavaVersion = hostJavaVersion;
    }

    public String getApplicationPath()
    {
        return applicationPath;
    }

    public void setApplicationPath(String applicationPath)
    {
        this.applicationPath = applicationPath;
    }

    public String getApplicationArgs()
    {
        return applicationArgs;
    }

    public void setApplicationArgs(String applicationArgs)
    {
        this.applicationArgs = applicationArgs;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getProduct()
    {
        return product;
    }

    public void setProduct(String product)
    {
        this.product = product;
    }

    /**
     * A single string here. The status update stores it through setArmrVersions on the instance.
     */
    public String getArmrVersion()
    {
        return armrVersion;
    }

    public void setArmrVersion(String armrVersion)
    {
        this.armrVersion = armrVersion;
    }

    public List<String> getArmrModels()
    {
        return armrModels;
    }

    public void setArmrModels(List<String> armrModels)
    {
        this.armrModels = armrModels;
    }

    /**
     * The runtime pair is read for every API version except V0. It fills the same container fields
     * that hostJavaHome and hostJavaVersion fill under V0.
     */
    public String getRuntimeHome()
    {
        return runtimeHome;
    }

    public void setRuntimeHome(String runtimeHome)
    {
        this.runtimeHome = runtimeHome;
    }

    public String getRuntimeVersion()
    {
        return runtimeVersion;
    }

    public void setRuntimeVersion(String runtimeVersion)
    {
        this.runtimeVersion = runtimeVersion;
    }

    public InstanceRuntimeLanguage getRuntimeLanguage()
    {
        return runtimeLanguage;
    }

    public void setRuntimeLanguage(InstanceRuntimeLanguage runtimeLanguage)
    {
        this.runtimeLanguage = runtimeLanguage;
    }
}
