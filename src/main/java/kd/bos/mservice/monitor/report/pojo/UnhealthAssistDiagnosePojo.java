/*
 * A health-data record carrying one assist-diagnosis message together with its type and timestamp,
 * serialized under the cluster's assist-diagnose index prefix. The type defaults to empty and the
 * timestamp to creation time, and chained setters can replace both.
 */
package kd.bos.mservice.monitor.report.pojo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.instance.Instance;

public class UnhealthAssistDiagnosePojo extends ExtensionGovernPoJo {

  public static final String indexPrefix = Instance.getClusterName() + "-assistdiagnose-";

  private String type = "";
  /**
   * Stays at creation time unless withTimestamp replaces it.
   */
  private long timestamp = System.currentTimeMillis();
  private String message;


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
    map.put("assistType", type);
    // Null when setMessage was never called.
    map.put("message", message);
    return map;
  }

  /**
   * Returns this for chaining. setMessage returns void, so it must come last in such a chain.
   */
  public UnhealthAssistDiagnosePojo withTimestamp(long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public UnhealthAssistDiagnosePojo withAssistType(String type) {
    this.type = type;
    return this;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
