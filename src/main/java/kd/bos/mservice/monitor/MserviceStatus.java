/*
 * Serializable snapshot of one application node: its tag, the capture time in milliseconds, the
 * ids of requests being processed, and the worst-indicator info that stands for the node's health.
 * MserviceStatusManger fills in the tag, time and health when it builds one. The health info
 * starts as WorstIndicatorInfo.getInitial(), so reads before any set see an initial value. Level
 * re-exposes the HealthLevel numbers as int constants, and the deprecated members return fixed
 * placeholder values and ignore their arguments.
 */
package kd.bos.mservice.monitor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.mservice.monitor.healthmanage.indicator.WorstIndicatorInfo;

/**
 * @description:应用节点元数据，决定节点健康度的指标值以及健康度信息
 */
public class MserviceStatus implements Serializable {

    /**
     * Must stay unchanged for instances that are already serialized to deserialize.
     */
    private static final long serialVersionUID = 8270913564684050004L;

    private String tag;

    private long timesnap;

    private String[] processingRequestIds;

    private WorstIndicatorInfo worstIndicator;

    public MserviceStatus() {
        this.worstIndicator = WorstIndicatorInfo.getInitial();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getTimesnap() {
        return timesnap;
    }

    public void setTimesnap(long timesnap) {
        this.timesnap = timesnap;
    }

    public String[] getProcessingRequestIds() {
        return processingRequestIds;
    }

    public void setProcessingRequestIds(String[] processingRequestIds) {
        this.processingRequestIds = processingRequestIds;
    }

    /**
     * Returns the same object as getNodeHealthLevel; both read the single worstIndicator field.
     */
    public WorstIndicatorInfo getHealthLowestLevel() {
        return this.worstIndicator;
    }

    /**
     * Only setNodeHealthLevel changes the health info.
     */
    public void setWorstIndicator(WorstIndicatorInfo worstIndicator) {
        // 空实现，不修改最差指标
    }

    /**
     * Stores the argument as it is, so passing null makes both getters return null.
     */
    public void setNodeHealthLevel(WorstIndicatorInfo worstIndicator) {
        this.worstIndicator = worstIndicator;
    }

    public WorstIndicatorInfo getNodeHealthLevel() {
        return this.worstIndicator;
    }

    /**
     * @description: 定义指标健康度选项
     */
    public static class Level {

        /**
         * Each constant copies its HealthLevel value at class initialization: INITIAL -1, NORMAL
         * 10, BUSY 40, OVERLOAD 100; ERROR has no counterpart here.
         */
        public static final int INITIAL = HealthLevel.INITIAL.getLevel();

        public static final int NORMAL = HealthLevel.NORMAL.getLevel();

        public static final int BUSY = HealthLevel.BUSY.getLevel();

        public static final int OVERLOAD = HealthLevel.OVERLOAD.getLevel();
    }

    /**
     * =======================================================================
     * 
     * @Deprecated 以下方法均废弃
     * =======================================================================
     */

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    public List<Object> getIndicatorsValue() {
        return Collections.emptyList();
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    protected void setIndicatorsValue(List<Object> v) {
        return;
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    protected void setHighLevelValue(List<Long> highLevelValue) {
        return;
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    public List<Long> getHighLevelValue() {
        return Collections.emptyList();
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    public double getHealthValue() {
        return -1;
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    public int getHealthLevel() {
        return 0;
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    protected String getHealthItemValue() {
        return "not implements";
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    public void setFullGCHealthLevel(int fullGCHealthLevel) {
        return;
    }

}
