package portal.domain.systemsetting;

public class EventSettings {

    private Integer purgeIntervalDays;

    public Integer getPurgeIntervalDays() {
        return purgeIntervalDays;
    }

    public void setPurgeIntervalDays(Integer purgeIntervalDays) {
        this.purgeIntervalDays = purgeIntervalDays;
    }

    @Override
    public String toString() {
        return "EventSettings[purgeIntervalDays=" + purgeIntervalDays + "]";
    }
}
