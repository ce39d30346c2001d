/*
 * Exposes SAML identity provider management as a JSON REST API under /api/saml/providers and
 * passes each operation on to SamlProviderService. Create and update run GroupValidator on the
 * request body before the service is called. List responses are serialized through the Restricted
 * JSON view.
 */
package portal.domain.saml;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.domain.GroupValidator;
import portal.domain.Views;

@RestController
@RequestMapping(value = "/api/saml/providers", produces = MediaType.APPLICATION_JSON_VALUE)
public class SamlProviderController {

    @Autowired
    private SamlProviderService samlProviderService;

    @GetMapping
    @JsonView(Views.Restricted.class)
    public List<SamlProvider> loadAll() {
        return samlProviderService.loadAll();
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public SamlProvider create(@RequestBody SamlProviderRequest request) throws DuplicatedEntityException {
        // Two passes: mandatory fields for the create validation group, then field formats with no
        // group argument.
        GroupValidator.validateFields(request,
                ErrorCode.MANDATORY_FIELD,
                SamlProviderRequest.CreateSamlProviderValidation.class);
        GroupValidator.validateFields(request,
                ErrorCode.FIELD_FORMAT);
        return samlProviderService.create(request);
    }

    @PutMapping("/{id}")
    public void update(@PathVariable Integer id,
                       @RequestBody SamlProviderRequest request) throws DuplicatedEntityException {
        // Update runs only the mandatory-field pass for its own group, with no format pass after
        // it.
        GroupValidator.validateFields(request,
                ErrorCode.MANDATORY_FIELD,
                SamlProviderRequest.UpdateSamlProviderValidation.class);
        samlProviderService.update(id, request);
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable Integer id) {
        samlProviderService.delete(id);
    }

}
