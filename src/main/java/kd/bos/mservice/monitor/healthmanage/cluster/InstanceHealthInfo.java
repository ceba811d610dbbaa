/*
 * Carries one instance's health report from the Redis reader into ClusterHealth. It holds the
 * instance id, its level, the timestamp the instance wrote itself, and the time the report was
 * read.
 */
package kd.bos.mservice.monitor.healthmanage.cluster;

public class InstanceHealthInfo {
    private String instanceId;

    /**
     * An integer as produced by HealthLevel.getLevel().
     */
    private int level;

    //服务实例自己更新的时间
    private long instanceUpdateTime;

    //当前获取时间
    private long curTouchTime;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getInstanceUpdateTime() {
        return instanceUpdateTime;
    }

    public void setInstanceUpdateTime(long instanceUpdateTime) {
        this.instanceUpdateTime = instanceUpdateTime;
    }

    /**
     * Set by the Redis reader, but ClusterHealth.updateHealth uses only the id, update time and
     * level.
     */
    public long getCurTouchTime() {
        return curTouchTime;
    }

    public void setCurTouchTime(long curTouchTime) {
        this.curTouchTime = curTouchTime;
    }
}
