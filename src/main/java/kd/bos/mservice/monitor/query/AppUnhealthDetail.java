/*
 * Plain data holder for one unhealthy episode of an instance, read and written only through its
 * getters and setters; it has no logic, so keeping its fields consistent is left to whoever fills
 * it.
 */
package kd.bos.mservice.monitor.query;

/**
 * One unhealthy episode of an instance: from begin to end, its worst level and indicator, and how it
 * recovered.
 */
public class AppUnhealthDetail {
    private String instanceId;
    /**
     * Begin and end are held twice, as text here and as long timestamps below; nothing in this
     * class keeps the two forms in step, so setting one form does not set the other.
     */
    private String begin;
    private String end;
    private long beginTimestamp;
    private long endTimestamp;
    /**
     * The level is kept as a plain int, not as a HealthLevel value.
     */
    private int healthlevel;
    /**
     * Indicator type and recovery type are free strings; no set of allowed values is enforced
     * here.
     */
    private String indicatorType;
    private String recoveryType;
    public String getInstanceId() {
        return instanceId;
    }
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
    public String getBegin() {
        return begin;
    }
    public void setBegin(String begin) {
        this.begin = begin;
    }
    public String getEnd() {
        return end;
    }
    public void setEnd(String end) {
        this.end = end;
    }
    public long getBeginTimestamp() {
        return beginTimestamp;
    }
    public void setBeginTimestamp(long beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }
    public long getEndTimestamp() {
        return endTimestamp;
    }
    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }
    public int getHealthlevel() {
        return healthlevel;
    }
    public void setHealthlevel(int healthlevel) {
        this.healthlevel = healthlevel;
    }
    public String getIndicatorType() {
        return indicatorType;
    }
    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }
    public String getRecoveryType() {
        return recoveryType;
    }
    public void setRecoveryType(String recoveryType) {
        this.recoveryType = recoveryType;
    }
}
