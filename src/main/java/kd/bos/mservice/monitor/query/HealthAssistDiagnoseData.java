/*
 * Holds the assist-diagnose results of one app instance at one timestamp, as a map from diagnose
 * key to message, together with an x-axis label.
 */
package kd.bos.mservice.monitor.query;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HealthAssistDiagnoseData {
    private String appName;
    private String instanceId;
    private String xAxis;
    private long timestamp;
    private Map<String,String> assitDiagnoseMap=new HashMap<>(2);
    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getInstanceId() {
        return instanceId;
    }
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
    public String getxAxis() {
        return xAxis;
    }
    public void setxAxis(String xAxis) {
        this.xAxis = xAxis;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void addAssistDiagnoseData(String key,String msg)
    {
        // Adding a key that is already present replaces its earlier message.
        assitDiagnoseMap.put(key, msg);
    }
    public Map<String,String> getAllAssistDiagnose()
    {
        // Read-only view of the live map: later adds show through it, but callers cannot change
        // it.
        return Collections.unmodifiableMap(assitDiagnoseMap);
    }
    
}
