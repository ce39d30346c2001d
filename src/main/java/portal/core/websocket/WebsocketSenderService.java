/*
 * Serialises any object to a JSON string with the injected ObjectMapper and publishes that string
 * to a STOMP destination through SimpMessagingTemplate.
 */
package portal.core.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
class WebsocketSenderService {
  private static final Logger LOG = LoggerFactory.getLogger(WebsocketSenderService.class);

  @Autowired
  private ObjectMapper mapper;
  @Autowired
  private SimpMessagingTemplate webSocketTemplate;

  void send(String topic, Object obj) {
    try {
      webSocketTemplate.convertAndSend(topic, mapper.writeValueAsString(obj));
      LOG.trace("'{}' sent to topic '{}'", obj, topic);
    } catch (Exception e) {
      String errorMsg = String.format("Error sending object '%s' to topic '%s':", obj.toString(), topic);
      LOG.error(errorMsg, e);
    }
  }
}
