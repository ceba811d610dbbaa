/*
 * Collects assist-diagnosis requests raised for unhealthy indicators. A daemon thread, started
 * when the class loads, runs each requested diagnosis and reports its message as health data.
 * notifyCollect maps indicator names to their diagnosis types, unions them, and queues one
 * timestamped request. The thread takes a request, folds suitable queued ones into it, then runs
 * each type in the merged set once. The queue holds at most 10000 requests, and when it is full
 * notifyCollect only logs and drops the request.
 */
package kd.bos.mservice.monitor.report;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.govern.GovernDataType;
import kd.bos.govern.StorageReporterFactory;
import kd.bos.mservice.monitor.assistant.AssistDiagnose;
import kd.bos.mservice.monitor.assistant.AssistDiagnoseFactory;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.report.pojo.UnhealthAssistDiagnosePojo;
import kd.bos.util.SafeLogUtils;

public class UnhealthInfomationCollector {

  /**
   * Shared by every notifyCollect caller and the single static consumer thread.
   */
  private static ArrayBlockingQueue<AssistDiagnoseCollectInfo> healths = new ArrayBlockingQueue<>(10000);

  /**
   * Each name is looked up in the indicator chain and its diagnosis types are added to one set, so
   * a type shared by several indicators appears once.
   */
  public static void notifyCollect(Set<String> indicators) {
    Map<String, Indicator> indicatorsMap = IndicatorChain.getInstance().getIndicators();
    Set<String> allDiagnoseType = new HashSet<>(2);
    indicators.forEach(indicatorName -> {
      Indicator indicator = indicatorsMap.get(indicatorName);

      allDiagnoseType.addAll(indicator.getAssistDiagnoseType());
    });
    boolean isOffered = healths.offer(new AssistDiagnoseCollectInfo(System.currentTimeMillis(), allDiagnoseType));
    if(!isOffered){
      SafeLogUtils.info(UnhealthInfomationCollector.class,"UnhealthInfomationCollector block queue not offer ");
    }
  }

  static {
    // 上报线程
    final Thread reportThread = new Thread(() -> {
      while (true) {
        try {
          while (true) {
            // Waits up to 9 seconds. A timeout yields null and the loop simply polls again.
            AssistDiagnoseCollectInfo poll = healths.poll(9000, TimeUnit.MILLISECONDS);
            if (poll != null) {

              AssistDiagnoseCollectInfo next = healths.peek();
              // 大于5秒，或者小于3秒的放一起处理
              while (next != null && (System.currentTimeMillis() - next.getTimestamp() > 5000 || next.getTimestamp() - poll.getTimestamp() < 3000)) {
                // Removes the element just peeked, which is the one merged on the next line.
                healths.poll();
                merge(poll, next);
                next = healths.peek();
              }

              collect(poll);
            }
          }
        } catch (Exception e) {
          try {
            // A failure is logged and the loop resumes after 3 seconds. The request being
            // processed is dropped.
            SafeLogUtils.error(UnhealthInfomationCollector.class, "report AssistDiagnose error", e);
            TimeUnit.SECONDS.sleep(3);
          } catch (Exception ee) {
            // ignore
          }
        }
      }
    }, "UnhealthInfomationCollector");
    reportThread.setDaemon(true);
    reportThread.start();
  }

  /**
   * Only diagnoses whose requireOutPermit is true are run. Their info is cast to String, and a
   * null or empty result is replaced by a localized fallback text. Every record carries the
   * timestamp of the request first taken.
   */
  private static void collect(AssistDiagnoseCollectInfo poll) {
    Set<String> diagnoseType = poll.getDiagnoseType();
    diagnoseType.forEach(dtype -> {
      AssistDiagnose<?> ad = AssistDiagnoseFactory.getType(dtype);
      if (ad.requireOutPermit()) {

        String assistMessage = (String) ad.getAssistantInfo();
        //如果为空，返回的是“未收到有效信息”
        UnhealthAssistDiagnosePojo pojo = new UnhealthAssistDiagnosePojo();
        pojo.withTimestamp(poll.getTimestamp()).withAssistType(dtype).setMessage(
            (assistMessage == null || assistMessage.length() <= 0) ? LangRes.healthmanage
                .getString("UnhealthInfomationCollector_1", "No valid information collected") : assistMessage);
        StorageReporterFactory.getStorageReporter(GovernDataType.HEALTH_DATA)
            .reporter(pojo);
      }
    });
  }

  /**
   * Grows the first request's set in place and keeps its timestamp. The set is not copied.
   */
  private static void merge(AssistDiagnoseCollectInfo poll, AssistDiagnoseCollectInfo next) {
    poll.diagnoseType.addAll(next.diagnoseType);
  }

  /**
   * Holds the type set built in notifyCollect; merge adds to that set later.
   */
  static class AssistDiagnoseCollectInfo {
    private long timestamp;
    private Set<String> diagnoseType;

    private AssistDiagnoseCollectInfo(long timestamp, Set<String> allDiagnoseType) {
      this.timestamp = timestamp;
      this.diagnoseType = allDiagnoseType;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public Set<String> getDiagnoseType() {
      return diagnoseType;
    }
  }
}
