/*
 * Looks up the rules file for a node and writes policy rules text into a policy's file. Loading
 * goes from the instance to its application and then its policy, and falls back to the shared
 * empty file when either link is missing.
 */
package portal.domain.file;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.instance.Instance;
import portal.domain.instance.InstanceRepository;
import portal.domain.policy.Policy;

@Service
@Transactional
public class FileService {

    private static final Logger LOG = LoggerFactory.getLogger(FileService.class);

    @Autowired
    private InstanceRepository instanceRepository;

    public File load(String fileName, Integer nodeId) {
        Instance instance = instanceRepository.findByIdWithApplicationAndPolicyAndRulesFile(nodeId).orElseThrow(() -> new ResourceNotFoundException(String.format(
                "Record with id '%d' doesn't exist.", nodeId
        )));

        // Only names that match a FileType are accepted, and any such name resolves to the
        // policy's rules file.
        if (FileType.forFileName(fileName).isEmpty() || instance == null) {
            throw new ResourceNotFoundException(String.format("File '%s' for instanceId '%d' doesn't exist.", fileName, nodeId));
        }

        return  instance.getApplication() == null ||
                instance.getApplication().getPolicy() == null
                ? File.EMPTY
                : instance.getApplication().getPolicy().getRulesFile();
    }

    public void createOrUpdatePolicyRulesFile(Policy policy, String content) {
        File existingFile = policy.getRulesFile();
        // A policy without a file gets a new one typed POLICY_RULES; an existing file keeps its id
        // and is updated in place, and setContent refreshes its checksum.
        if (existingFile == null) {
            existingFile = new File();
            existingFile.setFileType(FileType.POLICY_RULES);
        }
        existingFile.setContent(content.getBytes());
        policy.setRulesFile(existingFile);
        LOG.debug("Rules file updated for policy '{}'", policy);
    }
}
