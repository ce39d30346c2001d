/*
 * Applies a subscribe or unsubscribe choice for event alert emails, taking both tenant and user
 * from a token decoded by JwtService.
 */
package portal.domain.email;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.auth.JwtService;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.useraccount.MeService;

@Service
public class EmailSubscriptionService {

	@Autowired private MultiTenancyService multiTenancyService;
	@Autowired private JwtService jwtService;
	@Autowired private MeService meService;

	/**
	 * The tenant is set from the token first, then the subscription of the user id carried in the
	 * same token is updated. Decoding failures are left to JwtService.
	 */
	public void updateSubscription(String token, boolean subscribe) {
		final DecodedJwt jwt = jwtService.decodeObfuscatedToken(token);
		multiTenancyService.setTenantByTenantIdStr(Optional.of(jwt.getTenantId()));
		meService.updateEventAlertEmailSubscription(jwt.getUserId(), subscribe);
	}
}
