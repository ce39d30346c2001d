/*
 * Nested marker interfaces naming two view levels. Detailed extends Restricted, so Detailed counts
 * as Restricted wherever type assignability is checked.
 */
package portal.domain;

public class Views {
  public interface Restricted {
  }

  public interface Detailed extends Restricted {
  }
}
