/*
 * REST endpoint for email subscription changes. A PUT of an EmailSubscriptionRequest, validated by
 * @Valid, passes the request's token and subscribe flag to EmailSubscriptionService and answers
 * 204 with no body.
 */
package portal.domain.email;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/email-subscription")
public class EmailSubscriptionController {

	@Autowired private EmailSubscriptionService emailSubscriptionService;

	/**
	 * Returns 204 No Content on success. A request that fails validation is rejected before the
	 * service is called.
	 */
	@PutMapping
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void update(@Valid @RequestBody EmailSubscriptionRequest request) {
		// The request carries only a token and a flag, so the user to update is whoever the token
		// identifies.
		emailSubscriptionService.updateSubscription(request.getToken(), request.isSubscribeRequest());
	}
}
