/*
 * Response that returns only the id of a newly created entity.
 */
package portal.domain;

import java.io.Serializable;

public class CreateEntityResponse<T extends Serializable> {

    private final T id;

    public CreateEntityResponse(BaseEntity<T> entity) {
        // The id is read at construction, so the entity must already have one, for example after
        // it has been saved.
        this.id = entity.getId();
    }

    public T getId() {
        return id;
    }
}
