/*
 * Rates node health from the most recent old-generation collection reported over JMX, choosing the
 * G1 or PS MarkSweep collector bean once at construction. getLastFullGCInfo turns the JMX
 * LastGcInfo into a GCInfo with an absolute end time and per-pool memory in MB. It returns the
 * shared empty sentinel when the check is disabled, no data exists or a call fails. getHealthLevel
 * compares the time since that collection with its duration and the configured thresholds, and
 * records each newly seen end time in cacheStatus. getHealthDetail reads that cache, so it only
 * lists collections that earlier getHealthLevel calls stored.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.fullgc.FullGcManage;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.LimitQueue;
import kd.bos.mservice.monitor.assistant.FullGCAssistDiagnose;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangSupplier;
import kd.bos.util.JmxUtils;

public class FullGCStatics implements Indicator, IndicatorConfigurable {

    /**
     * End time, in epoch ms, of the last collection recorded by getHealthLevel; 0 until the first
     * one is seen.
     */
    private long lastGCTime = 0;
    /**
     * Gap in ms between the two latest recorded end times; after the first recording it equals
     * that end time itself, because lastGCTime starts at 0.
     */
    private long lastGCTimeIntevel = 0;
    /**
     * Recently recorded GCInfo entries, appended by getHealthLevel and read from the highest index
     * down by getHealthDetail; created with a limit argument of 3.
     */
    private LimitQueue<GCInfo> cacheStatus = new LimitQueue<GCInfo>(3);
    /**
     * Sentinel meaning no data. GCInfo does not override equals, so equals checks identity and
     * only this instance counts as empty, not a fresh GCInfo with zero values.
     */
    private final GCInfo EMPTYGCINFO = new GCInfo();
    /**
     * JVM start time in epoch ms from the Runtime MXBean, added to GcInfo end times, which count
     * from JVM start.
     */
    private long startTime = 0l;
    /**
     * Set in init when any collector bean name contains G1; it picks which JMX bean
     * getLastFullGCInfo queries.
     */
    private boolean isG1 = false;
    /**
     * Thresholds read by getHealthLevel; IndicatorChainImpl.parseConfig can overwrite its fields
     * reflectively.
     */
    private ItemConfig config = new ItemConfig();

    private static Log log = LogFactory.getLog(FullGCStatics.class);

    public FullGCStatics() {
        init();
    }

    /**
     * A failure here is only logged. startTime then stays 0 and isG1 stays false, so the PS
     * MarkSweep bean is queried and end times stay relative to JVM start.
     */
    private void init() {
        try {
            startTime = (Long)JmxUtils.getAtt("java.lang:type=Runtime", "StartTime");
            List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
                if (gcMxBean.getName().contains("G1")) {
                    isG1 = true;
                    break;
                }
            }
        } catch (Exception e) {
            log.error("init gc type exception", e);
        }
    }

    /**
     * Returns NORMAL with no data, and OVERLOAD when FullGcManage reports more than 3 overloads or
     * the collection ended very recently. Example with the defaults: a 2000 ms collection that
     * ended 10000 ms ago is not below 2000 but is below 32000, so a previous gap of 45000 ms gives
     * OVERLOAD and 90000 ms gives BUSY.
     */
    @Override
    public HealthLevel getHealthLevel() {
        GCInfo curGCInfo = getLastFullGCInfo();
        /**
         * 正常
         */
        if (EMPTYGCINFO.equals(curGCInfo)) {
            return HealthLevel.NORMAL;
        }

        /**
         * 第一个判定标准: fullgc 超负荷次数大于3判定为 超负荷
         */
        if (FullGcManage.getFullGcOverloadCount() > 3) {
            return HealthLevel.OVERLOAD;
        }

        long gcEndTime = curGCInfo.getEndTime();
        long gcIntevelMs = System.currentTimeMillis() - gcEndTime;
        // Only a new end time is recorded, so repeated polls between collections neither refill
        // cacheStatus nor reset the gap.
        if (gcEndTime != lastGCTime)
        {
            lastGCTimeIntevel = gcEndTime - lastGCTime;
            lastGCTime = gcEndTime;
            cacheStatus.offer(curGCInfo);
        }
       
        
        /**
         * 超负荷
         */
        if (gcIntevelMs < curGCInfo.getDuration()) {
            // The time since the collection ended is shorter than the collection itself took.
            return HealthLevel.OVERLOAD;
        }

        // The window is normalGcBefore plus the collection duration; past it the node is NORMAL
        // whatever the earlier gap was.
        if (gcIntevelMs < config.normalGcBefore + curGCInfo.getDuration()) {
            /**
             * 上次GC至 本次GC之间的时间小于 overloadGcIntevel
             */
            if (lastGCTimeIntevel < config.overloadGcIntevel) {
                return HealthLevel.OVERLOAD;
            } else {
                /**
                 * 最近发生过full gc
                 */
                return HealthLevel.BUSY;
            }
        }
        return HealthLevel.NORMAL;
    }

    /**
     * Milliseconds since the last collection ended. With no data the sentinel's end time is 0, so
     * this returns the current epoch time.
     */
    public long getLastFullGCTime() {
        return System.currentTimeMillis() - getLastFullGCInfo().getEndTime();
    }

    /**
     * The system property healthactive.fullgc.disable short-circuits to the sentinel, and
     * LastGcInfo is null before any collection of that kind. Any JMX or conversion failure also
     * yields the sentinel, while a failure while reading memory pools is only logged and duration
     * and end time are still returned.
     */
    @SuppressWarnings("restriction")
    private GCInfo getLastFullGCInfo() {
        try {
            if (Boolean.getBoolean("healthactive.fullgc.disable")) {
                return EMPTYGCINFO;
            }
            String objectName;
            if (isG1) {
                objectName = "java.lang:type=GarbageCollector,name=G1 Old Generation";
            } else {
                objectName = "java.lang:type=GarbageCollector,name=PS MarkSweep";
            }
            Object o = JmxUtils.getAtt(objectName, "LastGcInfo", false);
            if (o == null) {
                return EMPTYGCINFO;
            }
            GcInfo gcInfo = GcInfo.from((CompositeData)o);
            GCInfo gcinfo = new GCInfo();
            gcinfo.setDuration(gcInfo.getDuration());
            gcinfo.setEndTime(gcInfo.getEndTime());
            try {
                gcinfo.parseRecycleInfo(gcInfo);
            } catch (Exception e) {
                log.error("parse memory used exception", e);
            }
            return gcinfo;
        } catch (Exception e) {
            return EMPTYGCINFO;
        }
    }

    /**
     * Snapshot of one collection: duration in ms, absolute end time and per-pool memory keyed by
     * pool name. It is an inner, non-static class so that setEndTime can read the outer startTime.
     */
    class GCInfo {
        private long duration = 0;
        private long endTime = 0;
        private Map<String, MemoryRecycle> mrecycle = new HashMap<>();

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public long getEndTime() {
            return endTime;
        }

        /**
         * Takes time since JVM start and stores epoch ms by adding startTime.
         */
        public void setEndTime(long endTime) {
            this.endTime = FullGCStatics.this.startTime + endTime;
        }

        /**
         * Builds one MemoryRecycle per pool in the before-GC map and pairs it with the same pool's
         * after-GC usage.
         */
        @SuppressWarnings("restriction")
        public void parseRecycleInfo(GcInfo gc) {
            Map<String, MemoryUsage> before = gc.getMemoryUsageBeforeGc();
            Map<String, MemoryUsage> after = gc.getMemoryUsageAfterGc();
            before.forEach((k, v) -> {
                MemoryRecycle re = new MemoryRecycle();
                mrecycle.put(k, re);
                re.setMax(v.getMax());
                re.setUseBefore(v.getUsed());
                re.setAfter(after.get(k).getUsed());
            });
        }

    }

    /**
     * Memory of one pool around a collection. Each setter truncates bytes to whole MB, e.g.
     * 3,145,727 bytes becomes 2.
     */
    static class MemoryRecycle {
        private long max;
        private long useBefore;
        private long after;

        public long getMax() {
            return max;
        }

        public void setMax(long max) {
            this.max = max / (1024 * 1024);
        }

        public long getUseBefore() {
            return useBefore;
        }

        public void setUseBefore(long useBefore) {
            this.useBefore = useBefore / (1024 * 1024);

        }

        public long getAfter() {
            return after;
        }

        public void setAfter(long after) {
            this.after = after / (1024 * 1024);

        }

        @Override
        public String toString() {
            // Ends with CRLF so that successive pools print on separate lines in the diagnose
            // text.
            return String.format("max:%sMB, %sMB -> %s MB  ; \r\n", max, useBefore, after);
        }
    }

    @Override
    public String getName() {
        return "fullgc";
    }

    @Override
    public String getDesc() {
        return getName() + ":" + LangRes.healthmanage.getString("FullGCStatics_1",
            "When full GC occurs frequently, the node is considered busy or overloaded");
    }

    /**
     * Polling does nothing here; cached state only changes when getHealthLevel runs.
     */
    @Override
    public void touch() {

    }

    @Override
    public boolean canResponse() {
        return true;
    }

    @Override
    public boolean isOnlyMservice() {
        return false;
    }

    /**
     * Returns a summary line for the cached collections. As a side effect it hands
     * FullGCAssistDiagnose a longer text with the latest collection's start, duration and per-pool
     * memory.
     */
    @Override
    public String getHealthDetail() {

        GCInfo curGCInfo = getLastFullGCInfo();
        if (EMPTYGCINFO.equals(curGCInfo)) {
            return HealthLevel.NORMAL.toString();
        }
        long cur = System.currentTimeMillis();
        String curStr = formatDateTime(cur);
        // 不展示所有detail
        StringBuilder gcHappened = new StringBuilder();
        StringBuilder gcduration = new StringBuilder();
        // Each cached entry adds its formatted end time and its duration, each followed by a
        // comma.
        for (int size = cacheStatus.size() - 1; size >= 0; size--) {
            GCInfo gcinfo = cacheStatus.get(size);
            gcHappened.append(formatDateTime(gcinfo.endTime)).append(",");
            gcduration.append(gcinfo.duration).append("ms,");
        }

        StringBuilder sb = new StringBuilder(curStr);
        sb.append(" fullgc: happened end at【").append(gcHappened).append(" 】， duration:【").append(gcduration)
            .append("】");

        String ret = sb.toString();
        // The builder is reused for the diagnose text once the summary is captured in ret.
        sb.setLength(0);

        // The start time is derived as end time minus duration.
        sb.append("【gc begin:").append(formatDateTime(curGCInfo.endTime - curGCInfo.duration)).append(" ,")
            .append(" duration:").append(curGCInfo.duration).append("ms 】\r\n");
        curGCInfo.mrecycle.forEach((k, v) -> {
            StringBuilder kshow = new StringBuilder(k);
            // Pads each pool name two spaces at a time until it is at least as long as the label
            // "Compressed Class Space:", so the columns line up.
            while (kshow.length() < "Compressed Class Space:".length()) {
                kshow.append("  ");
            }
            sb.append(kshow).append(":").append(v);
        });
        FullGCAssistDiagnose.getInstance().setLastGcInfo(sb.toString());
        return ret;

    }

    /**
     * Formats only the time of day: it drops the day count and shifts the hour by 8 modulo 24. For
     * example, 3,723,000 ms gives day 0, hour 1, min 2 and s 3, printed as 09:02:03.
     */
    private static String formatDateTime(long timeMillis) {
        long day = timeMillis / (24 * 60 * 60 * 1000);
        long hour = (timeMillis / (60 * 60 * 1000) - day * 24);
        long min = ((timeMillis / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long s = (timeMillis / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        return (twoDigits(((hour + 8) % 24))) + ":" + (twoDigits(min)) + ":" + (twoDigits(s));
    }

    private static String twoDigits(long s) {
        // Zero-pads single digits, e.g. 7 becomes 07.
        if (s < 10) {
            return "0" + s;
        }
        return s + "";
    }

    @Override
    public boolean $configEnable() {
        return config.isEnable();
    }

    /**
     * Field names must match the JSON keys used by IndicatorChainImpl.parseConfig, which turns
     * string values for these int fields into numbers with Integer.parseInt.
     */
    private static class ItemConfig extends CommonIndicatorItemConfig {

        /**
         * <p>
         * 距上次gc结束时间 大于此值，状态正常
         * </p>
         * <p>
         * normal 状态 必须大于 {normalGcBefore + 当前gc时长}
         * </p>
         */
        private int normalGcBefore = 30000;

        /**
         * <p>
         * 两次gc结束时间相差小于此值，报警
         * </p>
         */
        private int overloadGcIntevel = 60000;

        /**
         * Adds display metadata for both thresholds next to the inherited entries; the default
         * values here match the field initialisers.
         */
        @Override
        public void initFieldMeta() {
            super.initFieldMeta();
            ConfigItemMeta normalGcBeforeFiledMeta =
                new ConfigItemMeta("normalGcBefore").withDefaultValue(30000)
                    .withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "FullGCStatics_2",
                        "Threshold for the time elapsed since the last GC completion (ms) (exceeding this is considered normal state)"));
            initInfosMap.put(normalGcBeforeFiledMeta.getFiledName(), normalGcBeforeFiledMeta);

            ConfigItemMeta overloadGcIntevelFiledMeta =
                new ConfigItemMeta("overloadGcIntevel").withDefaultValue(60000)
                    .withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "FullGCStatics_3",
                        "Time difference between the end of the last two GCs (ms) (below this value is considered overloaded)"));
            initInfosMap.put(overloadGcIntevelFiledMeta.getFiledName(), overloadGcIntevelFiledMeta);
        }

    }

    @Override
    public IndicatorItemConfig getIndicatorConfig() {
        return config;
    }

    @Override
    public Set<String> getAssistDiagnoseType() {
        // Names the assist diagnoses to run for this indicator.
        Set<String> s = new HashSet<>(2);
        s.add("fullgcinfo");
        s.add("topthread");
        return s;
    }

}
