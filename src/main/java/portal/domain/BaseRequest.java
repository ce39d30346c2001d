/*
 * Common supertype for the request objects that GroupValidator validates.
 */
package portal.domain;

public abstract class BaseRequest {
  public BaseRequest() {
    super();
  }
}
