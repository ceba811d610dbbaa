/*
 * Static facade that forwards each health-history query to one shared HealthQueryImpl, with
 * overloads that fill in a default result limit when the caller gives none.
 */
package kd.bos.mservice.monitor.query;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class HealthQuery {
    private static HealthQueryImpl impl=new HealthQueryImpl();
    /**
     * Read once from the system property healthQuery.defalutMaxSize. It falls back to 2000 when
     * that property is unset or not a valid integer.
     */
    private static int defaultMaxSize=Integer.getInteger("healthQuery.defalutMaxSize",2000);
    /**
     * Overloads without maxSize use defaultMaxSize.
     */
    public static JSONObject queryHistoryTps(String appName,Date from,Date to)
    {
        return impl.queryHistoryTps(appName, from, to, defaultMaxSize);
    }
    
    public static JSONObject queryHistoryTps(String appName,Date from,Date to,int maxSize)
    {
        return impl.queryHistoryTps(appName, from, to, maxSize);
    }
    
    public static Map<String,TotalAppHealthData> queryHistoryApplicationHealth(Date from,Date to)
    {
        return impl.queryHistoryApplicationHealth(from, to,defaultMaxSize);
    }
    
    public static Map<String,TotalAppHealthData> queryHistoryApplicationHealth(Date from,Date to,int maxSize)
    {
        return impl.queryHistoryApplicationHealth(from, to,maxSize);
    }
    
    /**
     * Passes includeNormal as false, so only unhealthy records are asked for, with the default
     * limit.
     */
    public static List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String appName,String instanceid,Date from,Date to)
    {
        return impl.queryHistoryUnhealthDetail(appName, instanceid, from, to, false, defaultMaxSize);
    }

    public static List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String appName,String instanceid,Date from,Date to,boolean includeNormal)
    {
        return impl.queryHistoryUnhealthDetail(appName, instanceid, from, to, includeNormal, defaultMaxSize);
    }
    
    public static List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String appName,String instanceid,Date from,Date to,boolean includeNormal,int maxSize)
    {
        return impl.queryHistoryUnhealthDetail(appName, instanceid, from, to,includeNormal, maxSize);
    }
    
    /**
     * Uses defaultMaxSize as the result limit.
     */
    public static Map<Long,HealthAssistDiagnoseData> queryAssistDiagnose(String instanceId,long timestamp)
    {
        return impl.queryAssistDiagnose(instanceId, timestamp, defaultMaxSize);
    }
    
    /**
     * Identical to the overload above, except that the caller chooses the result limit.
     */
    public static Map<Long,HealthAssistDiagnoseData> queryAssistDiagnose(String instanceId,long timestamp,int maxSize)
    {
        
        return impl.queryAssistDiagnose(instanceId, timestamp, maxSize);
    }
    
    /**
     * Returns a list of per-application heads for the range, with the default limit.
     */
    public static List<AppUnhealthHead>  queryAppHealthUnhealthInfo(Date from,Date to)
    {
        return impl.queryAppHealthUnhealthInfo(from, to, defaultMaxSize);
    }

    public static List<AppUnhealthHead>  queryAppHealthUnhealthInfo(Date from,Date to,int maxSize)
    {
        return impl.queryAppHealthUnhealthInfo(from, to, maxSize);
    }
}
