/*
 * Serves the V2 agent endpoints under /api/2/agents. It has no property condition, so it is
 * registered whatever the multitenancy setting. Onboarding and status go through the shared base
 * with AgentAPIVersion.V2. The status agent id comes from the authenticated UserAccount. Downloads
 * stream a file scoped to that agent's instance id.
 */
package portal.domain.agent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.InvalidInstanceStatusException;
import portal.domain.file.File;
import portal.domain.file.FileService;
import portal.domain.useraccount.UserAccount;

@RestController
@RequestMapping(value = "/api/2/agents", produces = "application/json")
public class AgentControllerV2 extends AbstractAgentController {
    @Autowired
    private FileService fileService;

    @PostMapping
    public AgentOnboardingResponse onboard(@RequestBody AgentOnboardingRequest instanceRequest,
                                           HttpServletRequest request) {
        // Onboarding treats every version other than V0 through the runtime-field branch, so V2
        // builds its container the same way V1 does.
        return super.onboard(instanceRequest, request, AgentAPIVersion.V2);
    }

    @PutMapping("/status")
    public AgentStatusResponse status(@Valid @RequestBody AgentStatusRequest instanceRequest,
                                      HttpServletRequest request) throws InvalidInstanceStatusException {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // This assumes the principal is a UserAccount; any other principal type fails the cast
        // with a ClassCastException.
        int agentId = ((UserAccount) auth.getPrincipal()).getInstanceId();
        return super.status(instanceRequest, request, agentId, AgentAPIVersion.V2);
    }

    @GetMapping(value = "/file/{fileName:.+}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void downloadFile(HttpServletResponse response, @PathVariable String fileName) throws IOException {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        int agentId = ((UserAccount) auth.getPrincipal()).getInstanceId();
        // The file is loaded by the given name together with the calling agent's instance id.
        File file = fileService.load(fileName, agentId);
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileName);
        // Null content becomes an empty octet-stream body instead of causing an error.
        FileCopyUtils.copy(file.getContent() != null ? file.getContent() : "".getBytes(), response.getOutputStream());
    }
}
