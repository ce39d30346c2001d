/*
 * Spreads one ARMR text into every policy of the current tenant as new mods, controlled by the
 * system-wide ARMR push policy. pushArmr reads that setting first and stops when it is OFF.
 * Otherwise it parses the text per policy through ArmrModService, drops mods flagged as
 * duplicates, and adds the rest to the policy. A failure on one policy is logged and the loop
 * continues with the next. A notification goes out once at the end only if at least one policy
 * received mods.
 */
package portal.domain.organization;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.domain.mod.ArmrMod;
import portal.domain.mod.ArmrModRequest;
import portal.domain.mod.ArmrModService;
import portal.domain.notification.NotificationService;
import portal.domain.policy.Policy;
import portal.domain.policy.PolicyRepository;
import portal.domain.policy.PolicyService;
import portal.domain.systemsetting.ArmrPushPolicy;
import portal.domain.systemsetting.SystemSettingService;

@Service
@Transactional
public class ArmrPushService {
  private static final Logger LOG = LoggerFactory.getLogger(ArmrPushService.class);

  @Autowired private ArmrModService armrModService;
  @Autowired private PolicyRepository policyRepository;
  @Autowired private PolicyService policyService;
  @Autowired private SystemSettingService systemSettingService;
  @Autowired private NotificationService notificationService;

  public void pushArmr(String armr) {
    // The setting is read once per call, so the same policy value decides both the enabled flag of
    // every new mod and the notification content.
    ArmrPushPolicy armrPushPolicy = systemSettingService.loadArmrSettings().armrPushPolicy();
    if (armrPushPolicy.equals(ArmrPushPolicy.OFF)) {
      LOG.info("Skipping as setting is set to OFF");
      return;
    }

    // One parse request is built and reused for every policy; only its content is set, with no mod
    // name.
    var request = new ArmrModRequest();
    request.setContent(armr);

    // Becomes true as soon as any policy gets mods, so a push that adds nothing sends no
    // notification.
    var sendPushNotification = false;

    for (Policy policy : policyRepository.findAll()) {
      // The try sits inside the loop so an exception from parsing or adding on one policy does not
      // stop the remaining policies; the class-level transaction still wraps the whole call.
      try {
        // Parsing is per policy id, so the duplicate flag on each returned mod is relative to that
        // policy.
        List<ArmrMod> mods = armrModService.parseFile(policy.getId(), request);
        List<ArmrModRequest> modRequests =
            mods.stream()
                .filter(mod -> skippingDuplicateMods(mod, policy))
                .map(
                    mod -> {
                      var modRequest = new ArmrModRequest();
                      modRequest.setModName(mod.getName());
                      modRequest.setContent(mod.getContent());
                      // Only ON_ENABLED yields enabled mods; any other non-OFF value adds them
                      // disabled.
                      modRequest.setEnabled(armrPushPolicy == ArmrPushPolicy.ON_ENABLED);
                      return modRequest;
                    })
                .toList();

        // An empty list, for example when every parsed mod was a duplicate, skips the add and
        // leaves the notification flag unchanged.
        if (modRequests.size() > 0) {
          policyService.addModsToPolicy(policy.getId(), modRequests);
          sendPushNotification = true;
        }
      } catch (Exception ex) {
        LOG.warn("Error adding ARMR to Policy {}", policy.getId(), ex);
      }
    }
    LOG.info("Successfully added ARMR to all Policies");

    if (sendPushNotification) {
      notificationService.sendArmrPushNotification(armrPushPolicy);
    }
  }

  /**
   * Stream filter predicate: returns false, and logs a warning, for a mod marked duplicate so it
   * is dropped, and true to keep every other mod.
   */
  private static boolean skippingDuplicateMods(ArmrMod mod, Policy policy) {
    if (mod.isDuplicate()) {
      LOG.warn("Attempting to add duplicate ARMR Mod '{}' to Policy {}", mod.getName(), policy);
      return false;
    }
    return true;
  }
}
