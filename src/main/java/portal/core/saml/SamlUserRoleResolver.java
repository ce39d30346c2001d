/*
 * Maps a SAML role attribute to a UserRole using the settings' role mappings, keyed by role id,
 * whose values are comma-separated, case-insensitive patterns with * as a wildcard. Among matching
 * mappings the highest role id wins. With no attribute, no mappings, no match, or a mapped role
 * that is not found, the default role id is used.
 */
package portal.core.saml;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.systemsetting.SamlSettings;
import portal.domain.useraccount.UserRole;
import portal.domain.useraccount.UserRoleRepository;

@Component
public class SamlUserRoleResolver {

  private static final Logger LOG = LoggerFactory.getLogger(SamlUserRoleResolver.class);

  @Autowired
  private UserRoleRepository userRoleRepository;

  UserRole resolve(String samlAttribute, SamlSettings samlSettings) {
    if (StringUtils.isEmpty(samlAttribute) || CollectionUtils.isEmpty(samlSettings.getRoleMappings())) {
      // An unknown default role id throws ResourceNotFoundException.
      return defaultRole(samlSettings.getDefaultRoleId());
    }

    UserRole role = findMatchingRoleOrDefault(samlAttribute, samlSettings);
    LOG.debug(String.format("Resolved role to '%s' from attribute '%s' and mapping '%s'", role, samlAttribute,
        samlSettings.getRoleMappings()));
    return role;
  }

  private UserRole defaultRole(Integer defaultRoleId) {
    return userRoleRepository.findById(defaultRoleId)
        .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", defaultRoleId)));
  }

  private UserRole findMatchingRoleOrDefault(String samlAttribute, SamlSettings samlSettings) {
    // The reversed comparator makes min pick the largest numeric key, so if keys "2" and "10" both
    // match, role 10 is chosen; a key that is not an integer throws NumberFormatException.
    return samlSettings.getRoleMappings().entrySet().stream()
        .filter(mapping -> isRoleMatchingSetting(mapping.getValue(), samlAttribute))
        .min(Map.Entry.comparingByKey(Comparator.comparing(Integer::valueOf, Comparator.reverseOrder()))).map(mapping -> userRoleRepository.findById(Integer.parseInt(mapping.getKey()))
            .orElseGet(() -> defaultRole(samlSettings.getDefaultRoleId())))
        .orElseGet(() -> defaultRole(samlSettings.getDefaultRoleId()));
  }

  private boolean isRoleMatchingSetting(String mappingSetting, String input) {
    // Each comma-separated piece is trimmed and tested on its own; for example "admin, ops*"
    // matches "OPS-team".
    if (mappingSetting.contains(",")) {
      return Stream.of(mappingSetting.split(",")).map(String::trim)
          .anyMatch(mapping -> isMatchingRole(mapping, input));
    } else {
      // Without a comma the setting is used as it stands, without trimming.
      return isMatchingRole(mappingSetting, input);
    }
  }

  private boolean isMatchingRole(String mapping, String input) {
    // Quoting makes every character literal, and each * closes the quote, inserts .* and reopens
    // it; matches needs the whole input to fit, so "dev*" matches "developer" but not "mydev".
    Pattern pattern = Pattern.compile(Pattern.quote(mapping).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
    return pattern.matcher(input).matches();
  }

}
