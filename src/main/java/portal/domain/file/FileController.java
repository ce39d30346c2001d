/*
 * Sends a node's stored file as a download. Access is granted only when the caller's principal
 * carries an instanceId equal to the requested nodeId.
 */
package portal.domain.file;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@RestController
@RequestMapping("/api/files")
public class FileController {

    @Autowired
    private FileService fileService;

    /**
     * The .+ pattern keeps dots in the path variable, so a name such as jvc.rules reaches
     * FileService.load whole.
     */
    @PreAuthorize("principal.instanceId.equals(#nodeId)")
    @GetMapping(value = "/{fileName:.+}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void download(HttpServletResponse response, @PathVariable String fileName, @RequestParam Integer nodeId) throws IOException {
        File file = fileService.load(fileName, nodeId);

        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileName);
        // A missing content array, as on File.EMPTY, is sent as an empty body instead of failing.
        FileCopyUtils.copy(file.getContent() != null ? file.getContent() : "".getBytes(), response.getOutputStream());
    }

}
