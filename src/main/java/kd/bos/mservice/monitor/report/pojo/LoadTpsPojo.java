/*
 * A health-data record holding one throughput value per statistics name and instance. Its
 * timestamp is fixed at construction, and data2map flattens it into a map stored under the
 * cluster's load-tps index prefix.
 */
package kd.bos.mservice.monitor.report.pojo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.instance.Instance;

public class LoadTpsPojo extends ExtensionGovernPoJo {

  /**
   * Computed once, from the cluster name, when the class loads.
   */
  public static final String indexPrefix = Instance.getClusterName() + "-loadtps-";

  private long timestamp = System.currentTimeMillis();
  private Map<String,  Integer> loadInstanceTps;


  public LoadTpsPojo() {
    loadInstanceTps = new HashMap<>(2);
  }

  @Override
  public String getIndexPrefix() {
    return indexPrefix;
  }

  @Override
  public Map<String, Object> data2map() {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat xAxisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Map<String, Object> map = new HashMap<>(8);
    map.put("appName", Instance.getAppName());
    map.put("instanceId", Instance.getInstanceId());
    map.put("xAxis", xAxisFormat.format(new Date(timestamp)));
    map.put("timestamp", timestamp);

    loadInstanceTps.forEach((instanceId, tps)->{
      // For statistics "rpc", instance "i1" and tps 40, the stored key "rpc.i1" becomes the field
      // "outtps.rpc.i1" with value 40.
      map.put("outtps."+ instanceId, tps);
    });

    return map;
  }

  /**
   * A repeated type and instance pair overwrites the earlier TPS.
   */
  public void putloadTps(String staticticsType,String instanceId, int tps) {
    loadInstanceTps.put(staticticsType + "." + instanceId, tps);
  }

  public boolean isEmpty() {
    return  loadInstanceTps.isEmpty() ;
  }
}
