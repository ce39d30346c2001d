/*
 * Plain JPA access to stored files by their integer id.
 */
package portal.domain.file;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FileRepository extends JpaRepository<File, Integer> {
}
