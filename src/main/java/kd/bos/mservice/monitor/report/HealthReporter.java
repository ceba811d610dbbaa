/*
 * Gathers node health and per-instance throughput snapshots into a bounded in-memory queue, and
 * one background daemon thread forwards them to the health-data storage reporter. Callers must
 * call init to start that consumer. After that, report builds one health record from the enabled
 * indicators and one TPS record from all invoke statistics, and reportAction queues a record for
 * an automatic action. Producers use offer, so they never block, and once 10000 records are
 * waiting new ones are discarded. The consumer blocks while the queue is empty and otherwise
 * drains it in batches no larger than the configured batch size.
 */
package kd.bos.mservice.monitor.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.GovernDataType;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.action.ActionParam;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatistics;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatisticsFactory;
import kd.bos.mservice.monitor.healthmanage.inspect.StatisticsInfo;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.report.pojo.LoadTpsPojo;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;

public class HealthReporter {

  /**
   * 指标名称
   */
  public static final String ACTION = "[ACTION]";

  /**
   * Eager singleton, so every caller of getInstance shares the one queue below.
   */
  private static final HealthReporter reporter = new HealthReporter();

  private static Log log = LogFactory.getLog(HealthReporter.class);

  /**
   * Bounded at 10000 entries, and filled only through offer, so a full queue drops the new record
   * instead of stalling the caller.
   */
  private final ArrayBlockingQueue<ExtensionGovernPoJo> healths = new ArrayBlockingQueue<>(10000);

  public static HealthReporter getInstance() {
    return reporter;
  }

  /**
   * Each call starts another consumer thread on the same queue. The thread is a daemon, so it does
   * not keep the JVM alive.
   */
  public void init() {
    // 上报线程
    final Thread reportThread = new Thread(() -> {
      while (true) {
        try {
          while (true) {
            // The size is read once per pass. When it is zero, take blocks until a record arrives,
            // and that record is sent alone. Otherwise at most that many records are drained. For
            // example, with 250 waiting and a batch size of 100, 100 are sent now and the other
            // 150 are picked up on the next passes.
            int size = healths.size();
            if (size == 0) {
              ExtensionGovernPoJo extensionGovernPoJo = healths.take();
              if (Objects.nonNull(extensionGovernPoJo)) {
                StorageReporterFactory.getStorageReporter(GovernDataType.HEALTH_DATA)
                    .reporter(extensionGovernPoJo);
              }
            } else {
              //清理当时得到数据，并去上报
              List<GovernPoJo> governPoJos = new ArrayList<>(size);
              for (int i = 0; i < size; i++) {
                governPoJos.add(healths.poll());
                // 超过批次上限时停止本次消费
                if (governPoJos.size() >= GovernConfigs.getReportBatchSize()) {
                  break;
                }
              }
              StorageReporterFactory.getStorageReporter(GovernDataType.HEALTH_DATA)
                  .reporter(governPoJos);
              governPoJos.clear();
            }

          }
        } catch (Exception e) {
          // Any failure, including one from the storage reporter, is logged and the outer loop
          // restarts after a 3 second pause. The batch in hand is not retried.
          log.error("report health records error", e);
          try {
            TimeUnit.SECONDS.sleep(3);
          } catch (Exception ee) {
            // ignore
          }
        }
      }
    }, "nodehealth-report");
    reportThread.setDaemon(true);
    reportThread.start();
  }

  /**
   * Queues the health record before the TPS record.
   */
  public void report() {
    reportHealthLevel();
    reportLoadTps();
  }

  /**
   * Each statistics source adds one entry per instance, keyed "name.instanceId". No record is
   * queued when there are no entries.
   */
  private void reportLoadTps() {
    LoadTpsPojo tpsPojo = new LoadTpsPojo();
    Collection<InvokeStatistics> staticticsColl = InvokeStatisticsFactory.getAllStatistics();
    staticticsColl.forEach(v -> {
      String staticticsName = v.getName();
      List<StatisticsInfo> sinfoLs = v.statistics();
      for (StatisticsInfo sinfo : sinfoLs) {
        tpsPojo.putloadTps(staticticsName, sinfo.getInstanceid(),
            sinfo.getTps());
      }
    });
    if (!tpsPojo.isEmpty()) {
      healths.offer(tpsPojo);
    }

  }

  /**
   * The scan starts at NORMAL with the name "all". Because the test is >=, a later indicator tied
   * with the worst so far replaces its name. For example, with indicators A=2, B=3 and C=3 seen in
   * that order and all above NORMAL, the worst indicator is C and the node level is 3. While every
   * indicator is NORMAL, no worst indicator is set.
   */
  private void reportHealthLevel() {
    NodeHealthPojo pojo = new NodeHealthPojo();
    int level = HealthLevel.NORMAL.getLevel();
    String name = "all";
    for (Map.Entry<String, Indicator> entry : IndicatorChain.getInstance().getIndicators()
        .entrySet()) {
      String k = entry.getKey();
      Indicator v = entry.getValue();
      if (!v.isEnable()) {
        continue;
      }
      int vlevel = v.getHealthLevel().getLevel();
      if (vlevel >= level) {
        name = k;
        level = vlevel;
        if (level > HealthLevel.NORMAL.getLevel()) {
          pojo.withNodeWorstIndicator(name);
        }
      }
      // Every indicator above NORMAL is recorded, also one seen after a worse one.
      if (vlevel > HealthLevel.NORMAL.getLevel()) {
        pojo.setIndicatorLevel(k,vlevel);
        pojo.setIndicatorDesc(k, v.getHealthDetail());
      }
    }
    pojo.withNodeHeathLevel(level);
    healths.offer(pojo);
  }

  /**
   * Builds a standalone record whose only indicator is "[ACTION]". Its worst indicator is
   * "[ACTION]" followed by the action name, and its node level is the level carried by param.
   */
  public void reportAction(String action, ActionParam param) {
    NodeHealthPojo pojo = new NodeHealthPojo();
    int level = param.getLevel();
    pojo.setIndicatorLevel(ACTION,level);
    pojo.setIndicatorDesc(ACTION, "Will auto " + action + " becasue of " + param.getIndicator() +
        " is " + HealthLevel.from(level));
    pojo.withNodeWorstIndicator(ACTION+action);
    pojo.withNodeHeathLevel(level);
    healths.offer(pojo);
  }
}
