package portal.domain.instance;

import java.time.ZonedDateTime;

/**
 * Used for transferring the Applications/Instances state from the Database into memory without first lazy-loading
 * entire entity trees.
 */
public class ApplicationInstance {

    /** The Application instance is associated with. */
    private Integer applicationId;
    /** The instances Id. */
    private Integer instanceId;
    /** The latest Status of the instance. */
    private InstanceStatus status;
    /** UTC timeStamp for the latest instance status call. */
    private ZonedDateTime lastStatusCallDate;


    /**
     * Initialises the entity.
     *
     * @param applicationId The ID of the application associated with the instance.
     * @param instanceId The ID of the instance.
     * @param status The status of the instance.
     * @param lastStatusCallDate The date and time of the last status check of the instance.
     */
    public ApplicationInstance(Integer applicationId, Integer instanceId, InstanceStatus status,
            ZonedDateTime lastStatusCallDate) {

        // The JPQL "SELECT NEW" projection in InstanceRepository.findByApplicationIds calls this
        // constructor. Its parameter order and types must match that query's select list:
        // application id, instance id, status, last status call date. Changing the signature
        // breaks that query.
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.status = status;
        this.lastStatusCallDate = lastStatusCallDate;
    }

    
    public Integer getApplicationId() {
    
        return applicationId;
    }
    
    public void setApplicationId(Integer applicationId) {
    
        this.applicationId = applicationId;
    }

    
    public Integer getInstanceId() {
    
        return instanceId;
    }
    
    public void setInstanceId(Integer instanceId) {
    
        this.instanceId = instanceId;
    }

    
    public InstanceStatus getStatus() {
    
        return status;
    }
    
    public void setStatus(InstanceStatus status) {
    
        this.status = status;
    }

    
    /**
     * Holds whatever zone the query returns; nothing in this class converts it to UTC.
     */
    public ZonedDateTime getLastStatusCallDate() {
    
        return lastStatusCallDate;
    }
    
    public void setLastStatusCallDate(ZonedDateTime lastStatusCallDate) {
    
        this.lastStatusCallDate = lastStatusCallDate;
    }

}
