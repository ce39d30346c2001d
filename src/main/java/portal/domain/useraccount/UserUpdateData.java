package portal.domain.useraccount;

import portal.domain.BaseEntity;

/**
 * Data of a USER_UPDATED notification: the account before and after the update. Not an entity.
 */
public class UserUpdateData extends BaseEntity<Integer> {

    private static final long serialVersionUID = 3127610458193460214L;

    private final UserAccount original;

    private final UserAccount updated;

    public UserUpdateData(UserAccount original, UserAccount updated) {
        this.original = original;
        this.updated = updated;
    }

    @Override
    public Integer getId() {
        // The id is that of the updated account, so updated must not be null.
        return updated.getId();
    }

    public UserAccount getOriginal() {
        return original;
    }

    public UserAccount getUpdated() {
        return updated;
    }
}
