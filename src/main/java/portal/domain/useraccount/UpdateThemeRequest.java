/*
 * Request body for changing a user's theme; bean validation rejects a missing theme.
 */
package portal.domain.useraccount;

import jakarta.validation.constraints.NotNull;

public class UpdateThemeRequest {

  @NotNull
  private UserTheme theme;

  public UserTheme getTheme() {
    return theme;
  }

  public void setTheme(UserTheme theme) {
    this.theme = theme;
  }
}
