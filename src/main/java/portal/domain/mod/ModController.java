/*
 * Exposes a read-only JSON endpoint that lists mods across all policies. Access is enforced per
 * mod after loading, not by the query.
 */
package portal.domain.mod;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.domain.Views;

@RestController
@RequestMapping(value = "/api/mods", produces = MediaType.APPLICATION_JSON_VALUE)
public class ModController {

    @Autowired
    private ArmrModService modService;

    /**
     * Loads every mod, then the PostFilter removes each one whose policy the principal fails
     * policyAccess.postFilter for.
     */
    @GetMapping()
    @JsonView(Views.Restricted.class)
    @PostFilter("@policyAccess.postFilter(principal, filterObject.policy)")
    public List<ArmrMod> loadAll() {
        return modService.loadAll();
    }

}
