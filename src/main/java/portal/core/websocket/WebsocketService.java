/*
 * Publishes notifications and environment reports to tenant-specific websocket topics. It fills
 * the current tenant identifier into a topic format and hands the payload to
 * WebsocketSenderService.
 */
package portal.core.websocket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.notification.Envelope;
import portal.domain.report.EnvironmentReport;

@Service
@CacheConfig(cacheManager = "notificationCacheManager")
public class WebsocketService {
  @Autowired
  private WebsocketSenderService sender;
  @Autowired
  private TenantIdentifierResolver tenantIdentifierResolver;

  /**
   * The cache is keyed only by envelope id, ignoring topic and tenant. A repeat call with a cached
   * id returns the stored envelope without sending again, and sync=true makes concurrent callers
   * for one id share a single send.
   */
  @Cacheable(cacheNames = "notificationsCache", key = "#envelope.id", sync = true)
  public Envelope sendNotification(String topic, Envelope envelope) {
    // The topic must hold a single %s placeholder: with tenant "t1", "/topic/%s/x" becomes
    // "/topic/t1/x".
    this.sender.send(String.format(topic, this.tenantIdentifierResolver.resolveCurrentTenantIdentifier()), envelope);

    return envelope;
  }

  public void sendEnvironmentReport(EnvironmentReport environmentReport) {
    this.sender.send(String.format("/topic/%s/environment", this.tenantIdentifierResolver.resolveCurrentTenantIdentifier()), environmentReport);
  }
}
