/*
 * Base for JPA entities with a typed id; toString prints the class name and id, and subclasses
 * append fields through toStringHook.
 */
package portal.domain;

import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

@MappedSuperclass
public abstract class BaseEntity<ID extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract ID getId();

    public String toStringHook() {
        return "";
    }

    @Override
    public String toString() {
        // For example, an AccessKey with id 7 and key id k1 prints AccessKey[id=7, keyId=k1].
        return getClass().getSimpleName() + "[id=" + getId() + toStringHook() + "]";
    }
}
