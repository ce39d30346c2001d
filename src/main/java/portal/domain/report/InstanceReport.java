/*
 * Mutable bean with two boxed counts, one for instances and one for applications, each null until
 * its setter runs.
 */
package portal.domain.report;

public class InstanceReport {

    private Long instanceCount;
    private Long applicationCount;

    public Long getInstanceCount() {
        return instanceCount;
    }

    public void setInstanceCount(Long instanceCount) {
        this.instanceCount = instanceCount;
    }

    public Long getApplicationCount() {
        return applicationCount;
    }

    public void setApplicationCount(Long applicationCount) {
        this.applicationCount = applicationCount;
    }
}
