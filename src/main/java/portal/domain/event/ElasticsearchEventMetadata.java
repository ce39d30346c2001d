package portal.domain.event;

import armrlang.api.core.ArmrActionType;
import armrlang.java.ArmrPrimitives;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Metadata of an {@link ElasticsearchEvent}.
 * <p>
 * Metadata are custom fields of the indexed document stored at metadata.* path (e.g. metadata.ruleType).
 * @see ElasticsearchEvent
 */
public class ElasticsearchEventMetadata extends HashMap<String, String> {


  public ElasticsearchEventMetadata() {
    super();
  }

  public ElasticsearchEventMetadata(Map<String, String> metadata) {
    super(metadata);
  }

  /**
   * Reads the "act" key. An unrecognised value gives empty instead of an exception.
   */
  public Optional<ArmrActionType> getAction() {
    String action = get("act");
    if (action == null) return Optional.empty();
    try {
      return Optional.of(ArmrActionType.fromConstant(ArmrPrimitives.newArmrConstant(action.toLowerCase())));
    } catch (IllegalArgumentException e) {
      return Optional.empty(); // unknown/undefined action
    }

  }

  /**
   * The key matches the metadata.httpRequestUri path the repository queries on.
   */
  public Optional<String> getRequestPath() {
    String path = get("httpRequestUri");
    return path == null ? Optional.empty() : Optional.of(path);
  }

  public Optional<String> getRequestMethod() {
    String method = get("httpRequestMethod");
    return method == null ? Optional.empty() : Optional.of(method);
  }
}
