/*
 * Creates a login account for an instance. The username is the instance id as text, the password
 * is random and stored only in encoded form, and the saved account is returned carrying the
 * plaintext so the caller can hand it on.
 */
package portal.domain.useraccount;

import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import portal.domain.userpassword.PasswordGenerator;

@Service
public class AgentUserService {

    private static final Logger LOG = LoggerFactory.getLogger(AgentUserService.class);

    @Autowired
    private PasswordGenerator passwordGenerator;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private UserAccountRepository userAccountRepository;

    public UserAccount createAgentUserAccount(Integer instanceId) {
        UserAccount user = new UserAccount();
        // Instance id 42 gives the username "42"; a null id fails here with a NullPointerException
        // before anything is saved.
        user.setUsername(instanceId.toString());
        String plainTextPassword = passwordGenerator.generateRandomPassword();
        user.setPassword(passwordEncoder.encode(plainTextPassword));
        user.setPasswordCreationDate(ZonedDateTime.now());
        user.setInstanceId(instanceId);

        UserAccount instanceUser = userAccountRepository.save(user);
        instanceUser.setPlaintextPassword(plainTextPassword);

        LOG.info("'{}' created.", instanceUser);
        return instanceUser;
    }
}
