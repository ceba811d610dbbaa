/*
 * A health-data record for one node snapshot: overall level, worst indicator, per-indicator levels
 * and descriptions, and a trace id. The trace id lives in a static field shared by all records. A
 * record with a level below OVERLOAD resets it to "non". The first record at or above OVERLOAD
 * after that generates a fresh id, so a run of overloaded records shares one id. Each record
 * copies the shared value when its level is set, and data2map emits it only for overloaded
 * records.
 */
package kd.bos.mservice.monitor.report.pojo;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;

public class NodeHealthPojo extends ExtensionGovernPoJo {

  public static final String indexPrefix = Instance.getClusterName() + "-nodehealth-";

  /**
   * Stays -1 until withNodeHeathLevel is called.
   */
  private int healthLevel = -1;
  private long timestamp = System.currentTimeMillis();
  private Map<String,  Integer> indicatorLevels;
  private Map<String, String> unnormalIndicatorDescs;
  private String worstIndicator;
  /**
   * Static, so every record shares it; "non" means the last level set was below OVERLOAD.
   */
  private static String healthtrace = "non";
  /**
   * The shared trace as it stood when this record's level was set.
   */
  private String trace;

  public NodeHealthPojo() {
    indicatorLevels = new HashMap<>(2);
    unnormalIndicatorDescs = new HashMap<>(2);
  }

  @Override
  public String getIndexPrefix() {
    return indexPrefix;
  }

  @Override
  public Map<String, Object> data2map() {
    SimpleDateFormat xAxisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Map<String, Object> map = new HashMap<>(8);
    map.put("appName", Instance.getAppName());
    map.put("instanceId", Instance.getInstanceId());
    map.put("xAxis", xAxisFormat.format(new Date(timestamp)));
    map.put("timestamp", timestamp);
    map.put("nodeHealthLevel", healthLevel);

    // The field is left out when no worst indicator was set.
    if (worstIndicator != null) {
      map.put("worstIndicator", worstIndicator);
    }
    indicatorLevels.forEach((indicatorName, level)->{
      map.put("indicator.level."+indicatorName, level);
    });
    unnormalIndicatorDescs.forEach((indicatorName, dec)->{
      map.put("indicator.desc."+indicatorName, dec);
    });
    // The trace taken when the level was set, not the shared one at serialization time.
    if (healthLevel >= HealthLevel.OVERLOAD.getLevel()) {
      map.put("healthtrace", trace);
    }

    return map;
  }

  /**
   * A new id is a random digit from 0 to 8 followed by the current millis modulo 1,000,000,000.
   * For example, digit 4 with millis ending in 123456789 gives "4123456789".
   */
  public NodeHealthPojo withNodeHeathLevel(int level) {
    this.healthLevel = level;
    // The sequence OVERLOAD, OVERLOAD, lower, OVERLOAD yields ids X, X, "non", Y.
    if (level < HealthLevel.OVERLOAD.getLevel()) {
      healthtrace = "non";
    } else if ("non".equals(healthtrace)) {
      // 进入过载状态时生成新的追踪标识
      healthtrace = "" + new SecureRandom().nextInt(9)
          + (System.currentTimeMillis() % (1000_000_000));
    }
    this.trace = healthtrace;

    return this;
  }


  public NodeHealthPojo withNodeWorstIndicator(String worstIndicator) {
    this.worstIndicator = worstIndicator;
    return this;
  }

  public void setIndicatorLevel(String indicatorName, int level) {
    indicatorLevels.put(indicatorName, level);
  }

  public void setIndicatorDesc(String indicatorName, String dec) {
    unnormalIndicatorDescs.put(indicatorName, dec);
  }
}
