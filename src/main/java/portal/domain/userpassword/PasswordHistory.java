/*
 * JPA entity for one earlier encoded password of a user account, with the creation time of that
 * password. The account is referenced by a plain id column. Rows are filled through the setters
 * and read back through getPassword for comparison with a new password.
 */
package portal.domain.userpassword;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;

/**
 * A previous (encoded) password of a user account, kept to prevent password reuse.
 */
@Entity
@Table(name = "password_history")
public class PasswordHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "password_history_seq_gen")
    @SequenceGenerator(name = "password_history_seq_gen", sequenceName = "password_history_password_history_id_seq",
            allocationSize = 1)
    @Column(name = "password_history_id")
    private Integer id;

    /**
     * A plain integer column rather than an association, so loading a history row never loads the
     * account. PasswordHistoryRepository filters rows by this column.
     */
    @Column(name = "user_account_id")
    private Integer userAccountId;

    /**
     * Holds the encoded form, which PasswordValidatorService passes to PasswordEncoder.matches
     * together with the candidate password.
     */
    private String password;

    @Column(name = "password_creation_date")
    private ZonedDateTime passwordCreationDate;

    public void setUserAccountId(Integer userAccountId) {
        this.userAccountId = userAccountId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordCreationDate(ZonedDateTime passwordCreationDate) {
        this.passwordCreationDate = passwordCreationDate;
    }
}
