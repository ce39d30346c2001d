/*
 * Registers a new agent within one transaction. It finds or creates the platform for the caller's
 * FQDN and IP, saves a container describing the runtime, builds and saves the instance, and may
 * link it to an application by controller key. It then sends a notification and creates an agent
 * user account whose plaintext password is returned. Last, it replaces the current request's
 * authentication with the new agent's, so later code on the same thread acts as that agent.
 */
package portal.domain.agent;

import java.util.Optional;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.domain.agent.auth.AgentOnboardingAuthentication;
import portal.domain.application.Application;
import portal.domain.application.ApplicationService;
import portal.domain.container.Container;
import portal.domain.container.ContainerRepository;
import portal.domain.instance.Instance;
import portal.domain.instance.InstanceRepository;
import portal.domain.instance.InstanceRuntimeLanguage;
import portal.domain.instance.InstanceStatus;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.platform.Platform;
import portal.domain.platform.PlatformRepository;
import portal.domain.useraccount.AgentUserService;
import portal.domain.useraccount.UserAccount;

/**
 * The service to handle RuntimeAgent onboarding steps.
 */
@Service
public class AgentOnboardingService {
    private static final Logger LOG = LoggerFactory.getLogger(AgentOnboardingService.class);
    static final Random INSTANCE_SUFFIX_GENERATOR = new Random();
    /**
     * nextInt(INSTANCE_SUFFIX_MAX) yields a suffix from 0 to 99998, written without zero padding.
     */
    static final int INSTANCE_SUFFIX_MAX = 99999;
    @Autowired
    private InstanceRepository instanceRepository;
    @Autowired
    private ContainerRepository containerRepository;
    @Autowired
    private PlatformRepository platformRepository;
    @Autowired
    private AgentUserService agentUserService;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private ApplicationService applicationService;

    /**
     * Onboarding the RuntimeAgent.
     *
     * @param request the onboarding request.
     * @param apiVersion the API version used by the agent.
     * @return the setup details for the agent.
     */
    @Transactional
    public AgentOnboardingResponse onboard(AgentOnboardingRequest request, AgentAPIVersion apiVersion) {

        // create instance
        Instance instance = new Instance();
        instance.setApplicationPath(request.getApplicationPath());
        instance.setApplicationArgs(request.getApplicationArgs());
        // The platform and container are saved here, before the instance, so the instance refers
        // to persisted rows.
        instance.setContainer(createContainer(request, apiVersion));
        instance.setName(getOrGenerateInstanceName(request));
        // The alias starts out equal to the final name, whether that name was given or generated.
        instance.setAlias(instance.getName());
        // This may set the application and the RULES_UPDATE_PENDING status on the still unsaved
        // instance; the returned flag picks the notification type below.
        boolean autoAssigned = assignToApplication(instance, request);
        instance.setPluginVersion(request.getVersion());
        instance.setProductType(request.getProduct());
        instance.setArmrModels(request.getArmrModels());
        instance.setArmrVersions(request.getArmrVersion());
        // The returned entity is kept because the id read below, for the response and the account,
        // comes from it.
        instance = instanceRepository.save(instance);
        LOG.info("'{}' created.", instance);

        // notify other parties about the new instance
        NotificationType type;
        if (autoAssigned) {
            type = NotificationType.INSTANCE_AUTO_ASSIGNED;
        } else {
            type = NotificationType.INSTANCE_REGISTERED;
        }
        notificationService.sendInstanceNotification(instance, type);

        AgentOnboardingResponse response = new AgentOnboardingResponse();
        response.setNodeId(instance.getId());
        // This must follow the save, since the account is created for the persisted instance id.
        UserAccount userAccount = agentUserService.createAgentUserAccount(instance.getId());
        response.setPassword(userAccount.getPlaintextPassword());

        // authenticate the current request as the new agent
        Authentication agentOnboardingAuth = new AgentOnboardingAuthentication(userAccount);
        // This replaces the authentication in the current security context, so anything running
        // later in this request sees the new agent as the principal.
        SecurityContextHolder.getContext().setAuthentication(agentOnboardingAuth);

        return response;
    }

    /**
     * Get the instance name value from {@link AgentOnboardingRequest#getName()}.
     * If it is absent, generate one based on {@link AgentOnboardingRequest#getFqdn()} (if absent, use
     * {@link AgentOnboardingRequest#getIpAddress()} instead)
     * and append with a generated number.
     *
     * @param request the onboarding request
     * @return the generated instance name.
     */
    String getOrGenerateInstanceName(AgentOnboardingRequest request) {
        // A null or empty name counts as absent and falls through to generation.
        if (StringUtils.isNotEmpty(request.getName())) {
            return request.getName();
        }
        // An FQDN takes priority over the IP address. For example, an FQDN of build01 gives a name
        // such as build01-4821, and with no FQDN the IP address becomes the prefix.
        String prefix = StringUtils.isEmpty(request.getFqdn()) ? request.getIpAddress() : request.getFqdn();
        if (StringUtils.isEmpty(prefix)) {
            // With neither an FQDN nor an IP address, the name is the bare number, for example
            // 4821.
            return String.valueOf(INSTANCE_SUFFIX_GENERATOR.nextInt(INSTANCE_SUFFIX_MAX));
        } else {
            return String.format("%s-%d", prefix, INSTANCE_SUFFIX_GENERATOR.nextInt(INSTANCE_SUFFIX_MAX));
        }
    }

    private Container createContainer(AgentOnboardingRequest request, AgentAPIVersion apiVersion) {
        Platform platform = loadOrCreatePlatform(request);

        Container container = new Container();
        container.setPlatform(platform);
        container.setAgentPath(request.getAgentPath());
        // Only V0 reads the host Java fields and forces JAVA; every other version takes the
        // runtime fields from the request.
        if (apiVersion == AgentAPIVersion.V0) {
            populateContainerV0(request, container);
        } else {
            populateContainerV1(request, container);
        }
        return containerRepository.save(container);
    }

    private void populateContainerV0(AgentOnboardingRequest request, Container container) {
        container.setRuntimeHome(request.getHostJavaHome());
        container.setRuntimeVersion(request.getHostJavaVersion());
        container.setRuntimeLanguage(InstanceRuntimeLanguage.JAVA);
    }

    private void populateContainerV1(AgentOnboardingRequest request, Container container) {
        container.setRuntimeHome(request.getRuntimeHome());
        container.setRuntimeVersion(request.getRuntimeVersion());
        container.setRuntimeLanguage(request.getRuntimeLanguage());
    }

    /**
     * Synchronized on the service, so lookups and inserts from concurrent onboardings in this
     * process run one at a time. An existing match is returned unchanged, so the OS name, version
     * and architecture are recorded only when the platform is first created.
     */
    private synchronized Platform loadOrCreatePlatform(AgentOnboardingRequest request) {
        // Platforms are matched on the FQDN and IP pair; if several rows match, the first is used.
        Optional<Platform> optionalPlatform =
                platformRepository.findFirstByFqdnAndIpAddress(request.getFqdn(), request.getIpAddress());

        if (optionalPlatform.isPresent()) {
            return optionalPlatform.get();
        }

        Platform platform = new Platform();
        platform.setFqdn(request.getFqdn());
        platform.setIpAddress(request.getIpAddress());
        platform.setOperatingSystemName(request.getOperatingSystemName());
        platform.setOperatingSystemVersion(request.getOperatingSystemVersion());
        platform.setArchitecture(request.getArchitecture());

        return platformRepository.save(platform);
    }

    /**
     * Automatically assign this instance to an application if the controller key matches an application
     * with its application key enabled.
     *
     * @param instance   the registered {@link Instance}
     * @param request    the {@link AgentOnboardingRequest}
     * @return <code>true</code> if instance has been assigned to an application;
     * <code>false</code> otherwise
     */
    private boolean assignToApplication(Instance instance, AgentOnboardingRequest request) {
        String appKey = request.getControllerKey();

        // Only null skips the lookup; an empty key is still passed to the application search.
        if (appKey == null) {
            return false;
        }

        // ctrl key provided, check if it is a valid app
        Optional<Application> application = applicationService.findByApplicationKeyAndAppKeyEnabledTrue(appKey);
        // Without a match, the instance keeps no application and its status is left untouched.
        if (application.isPresent()) {
            instance.setApplication(application.get());
            instance.setStatus(InstanceStatus.RULES_UPDATE_PENDING);
            return true;
        }
        return false;
    }
}
