/*
 * Runs the response actions of health indicators that enter an error state, and can force a
 * garbage collection under memory pressure. notifyAction queues the work on a single-thread pool.
 * Each indicator's actions are gathered only the first time its name arrives, tracked by flags
 * this class never clears. Gathered actions run in order, and each is reported through
 * HealthReporter after it returns.
 */
package kd.bos.mservice.monitor.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.healthmanage.indicator.FullGCStatics;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.report.HealthReporter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * @Description 处理健康度告警状态
 */
public class NodeAction {

    private static Log log = LogFactory.getLog(NodeAction.class);
    /**
     * 各指标是否已通知过，已通知过的不再重复执行预案
     */
    private static Map<String, AtomicBoolean> hasNotifiedIndicator = new ConcurrentHashMap<>(2);

    /**
     * One worker thread: an action that blocks, such as a wait in Dump or Restart, delays every
     * later batch.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("notifyActionForHealthError—1", 1);

    /**
     * Milliseconds, default 300000 (five minutes); the property must hold an int.
     */
    private static final long FULLGC_TIME_INTERVAL = Integer.getInteger("fullgc.overload.timeInterval", 5 * 60 * 1000);

    /**
     * 
     * @Description 执行告警指标的预案，可能调用Dump/Restart/Resume等
     * @param healthErrorIndicatorSet
     */
    public static void notifyAction(Set<String> healthErrorIndicatorSet) {
        pool.execute(() -> {

            // Read on each run; when the switch is off the batch is dropped without marking any
            // indicator, so later notifications can still act.
            if (!Boolean.getBoolean("health.action.enable")) {
                return;// 增加一个控制开关
            }

            Map<String, Indicator> indicatorsMap = IndicatorChain.getInstance().getIndicators();

            List<Action> allActions = new ArrayList<>(2);
            // 先按告警状态去重, 状态没变化的不再执行
            healthErrorIndicatorSet.forEach(indicatorName -> {
                AtomicBoolean notified = hasNotifiedIndicator.computeIfAbsent(indicatorName, (k) -> {
                    return new AtomicBoolean(false);
                });

                // compareAndSet lets exactly one caller flip the flag, so a name already seen
                // never contributes its actions again.
                if (notified.compareAndSet(false, true)) {
                    Indicator indicator = indicatorsMap.get(indicatorName);
                    allActions.addAll(indicator.actionsWhenExceptions());
                    return;
                }
            });

            if (allActions.size() > 0) {

                allActions.forEach((action) -> {

                    action.execute();
                    // 上报执行的行为

                    HealthReporter.getInstance().reportAction(action.getClass().getSimpleName(), action.getParam());
                });

            }

        });
    }

    /**
     * 
     * @Description 运行时判断，出现内存监控告警时，满足一定条件则执行GC使JVM不宕机
     */
    public static void performFullGc() {
        FullGCStatics fullGcStatics = new FullGCStatics();
        long lastGcTime = fullGcStatics.getLastFullGCTime();
        if (lastGcTime > FULLGC_TIME_INTERVAL) {
            System.gc();

            log.warn("nodehealthwarn: " + "The node memory is overloaded, actively executes fullGC at "
                    + System.currentTimeMillis() + " by thread " + Thread.currentThread().getName());
        }
    }

}
