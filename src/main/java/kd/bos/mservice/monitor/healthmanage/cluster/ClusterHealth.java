package kd.bos.mservice.monitor.healthmanage.cluster;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.HealthConfig;
import kd.bos.mservice.monitor.healthmanage.indicator.WorstIndicatorInfo;

/**
 *  集群服务健康
 */
public class ClusterHealth {

    /**
     * Entries expire two seconds after one broadcast interval without a write, so an instance that
     * stops reporting drops out and is then seen as ERROR. For example, a 10 s interval gives a 12
     * s expiry. The interval is read once, when the class loads.
     */
    private static Cache<String, Integer> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(HealthConfig.getBroadcastNotifyInterval()+2, TimeUnit.SECONDS)
            .build();

    /**
     * The same map instance is filled by the Redis notifier and returned live by
     * getInstancehostsMap.
     */
    private final static Map<String, String> instanceHosts = new ConcurrentHashMap<String, String>(4);

    //记录每个实例的最新的一次更新时间
    private final static Map<String,Long> instanceLastestUpdate = new ConcurrentHashMap<String,Long>(4);

    /**
     * update instance health
     * @param healthls instance health list
     */
    public static void updateHealth(List<InstanceHealthInfo> healthls){
        for(InstanceHealthInfo instance : healthls){
            setHealth(instance.getInstanceId(), instance.getInstanceUpdateTime(), instance.getLevel());
        }
    }

    /**
     * update instance health
     * @param instanceid
     * @param timestap
     * @param level
     */
    public static void updateHealth(String instanceid, long timestap,  WorstIndicatorInfo level){
        setHealth(instanceid, timestap, level.getLevel());
    }

    private static void setHealth(String instanceid, long timestap, int level){
        Long timeObj = instanceLastestUpdate.get(instanceid);
        // An older timestamp never overwrites. The same timestamp does, so the level the notifier
        // derives for an instance that stopped refreshing replaces the one it reported.
        if (timeObj == null || timestap >= timeObj){
            instanceLastestUpdate.put(instanceid, timestap);
            cache.put(instanceid, level);
        }
    }

    /**
     * Get instance health level
     * @param instanceid
     * @return
     */
    public static int getHealth(String instanceid){
        Integer level = cache.getIfPresent(instanceid);
        // Unknown or expired instances count as ERROR.
        return level == null ? HealthLevel.ERROR.getLevel() : level;
    }

    /**
     * Get instance host name map
     * @return
     */
    public static Map<String, String> getInstancehostsMap(){
        return instanceHosts;
    }

    /**
     * Get instance host name
     * @param instanceId
     * @return
     */
    public static String getInstanceHost(String instanceId){
        return instanceHosts.get(instanceId);
    }

    /**
     * Get cluster application health
     * @return
     */
    public static Map<String, Map<Integer, AtomicInteger>> getClusterApplicationHealth(){
        // Maps app name to level to the number of instances at that level. Two instances of one
        // app at the same level give a count of 2 under that level.
        Map<String, Map<Integer, AtomicInteger>> rt = new HashMap<String, Map<Integer, AtomicInteger>>(2);
        cache.asMap().forEach((instanceId, level)->{
            String appName = Instance.getAppNameFromInstanceId(instanceId);
            Map<Integer, AtomicInteger> levelMap = rt.computeIfAbsent(appName, k->new HashMap<Integer, AtomicInteger>(1));
            levelMap.computeIfAbsent(level, k->new AtomicInteger(0)).incrementAndGet();
        });
        return rt;
    }

    /**
     * Get cluster applicaton names
     * @return
     */
    public static Set<String> getClusterApplicationNames(){
        // The result also includes apps registered through the notifier that currently have no
        // cached level.
        Set<String> ret = new HashSet<String>(2);
        cache.asMap().forEach((instanceId, level)->{
            String appName = Instance.getAppNameFromInstanceId(instanceId);
            ret.add(appName);
        });
        //取所有服务实例的初始化应用名集合
        ret.addAll(ClusterNotifyHealthFactory.getNotifyer().getClusterAppName());
        return ret;
    }
}
