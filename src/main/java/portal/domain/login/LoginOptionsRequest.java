package portal.domain.login;

import portal.domain.GuestRequest;

/**
 * Request for API controllers that use the guest endpoints.
 * <p>
 * For non-tenant specific queries, a tenant ID does not need to be provided.
 */
public class LoginOptionsRequest extends GuestRequest {}
