/*
 * Shares health levels among the instances of one cluster through a Redis hash keyed by cluster
 * name. broadcastHealth writes this instance's "millis##level" under its own field. receiveHealth
 * reads every field and compares each instance's written timestamp with the last one this object
 * saw. It marks instances that stopped refreshing as OVERLOAD or ERROR, then pushes the results
 * into ClusterHealth. Application names go into a Redis set whose key rotates with wall-clock time
 * and is written once per key by each object. The per-instance tracking maps live in this object,
 * so staleness is measured only across calls on the same notifier.
 */
package kd.bos.mservice.monitor.healthmanage.cluster.redis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorConfig;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterNotifyHealth;
import kd.bos.mservice.monitor.healthmanage.cluster.InstanceHealthInfo;
import kd.bos.mservice.monitor.healthmanage.config.HealthConfig;
import kd.bos.mservice.monitor.healthmanage.indicator.WorstIndicatorInfo;
import kd.bos.redis.JedisClient;

public class ClusterNotifyHealthRedis implements ClusterNotifyHealth{

    /**
     * This is both the hash field this instance writes and a Redis key read for the host name.
     * receiveHealth strips the prefix from such fields to recover instance ids.
     */
    private final String INSTANCEKEY =  LivingKeeperUtils.PRE + Instance.getInstanceId();

    /**
     * This is the same map that ClusterHealth exposes, so hosts cached here are returned by
     * ClusterHealth.getInstanceHost.
     */
    private final Map<String, String> instanceHosts = ClusterHealth.getInstancehostsMap();

    //记录每个实例的最新的一次更新时间
    private final Map<String,Long> instanceLastestUpdate = new ConcurrentHashMap<String,Long>(4);

    //记录每个实例最后一次获取到新数据的时间
    private final Map<String,Long> lastestFeatchTime = new ConcurrentHashMap<String,Long>(4);

    //记录应用名是否已经初始化
    private final Map<String,Boolean> initAppNames = new ConcurrentHashMap<String,Boolean>(4);

    /**
     * There is one hash per cluster, and every instance of the cluster writes its own field into
     * it.
     */
    private final static String CLUSTERHEALTHKEY = "clusterNodeHealthValue-" + Instance.getClusterName();

    private final static String CLUSTERAPPNAMESPREKEY = "clusterAppNames-" + Instance.getClusterName()+"-";

    //时间和层级之间的分隔符
    private final static String splitkey = "##";

    private static Log log = LogFactory.getLog(ServiceHealthIndicatorConfig.class);

    /**
     * 本服务中心更新健康度到redis
     * @param worst
     */
    @Override
    public void broadcastHealth(WorstIndicatorInfo worst){
        try(JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()){
            // With a current time T and a level of 2, the stored value is "T##2".
            jedis.hset(CLUSTERHEALTHKEY, INSTANCEKEY,
                   String .valueOf(System.currentTimeMillis())+splitkey+String.valueOf(worst.getLevel()));
            //记录集群应用名，只写一次到redis
            initAppNames.computeIfAbsent(getClusterAppNameKey(),k->{
                // computeIfAbsent runs this only the first time the current rotated key is seen by
                // this object. If sadd throws, no mapping is stored and the next broadcast tries
                // again.
                jedis.sadd(k,Instance.getAppName());//应用名
                jedis.expireAt(k,System.currentTimeMillis()+86400000);//设置过期时间，一天过期
                return Boolean.TRUE;
            });
        }catch (Exception e){
            // A failed broadcast is only logged, and the next round writes again.
            log.error("broadcastHealth error", e);
        }
    }

    /**
     * 更新集群内其它服务中心的健康度到本地缓存
     */
    @Override
    public void receiveHealth() {
        try(JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()){
            // Returns the fields of every instance in the cluster, including this one.
            Map<String, String> m =  jedis.hgetAll(CLUSTERHEALTHKEY);
            List<InstanceHealthInfo> healthls = new ArrayList<InstanceHealthInfo>(2);
            for(Map.Entry<String, String> entry : m.entrySet()){
                String instanceKey = entry.getKey();
                // Produces [timestamp, level]. A malformed value throws here and aborts the whole
                // loop, so no entry from this round reaches ClusterHealth.
                String[] values = entry.getValue().split(splitkey);
                long lastTime = Long.parseLong(values[0]);
                int level = Integer.parseInt(values[1]);
                // Removes the prefix to get the bare instance id.
                String instanceid = instanceKey.substring(LivingKeeperUtils.PRE.length());
                instanceHosts.computeIfAbsent(instanceid, (key)->{
                    String host = jedis.get(instanceKey);
                    // Returning null stores no mapping, so an instance without a host key is
                    // looked up again on the next call.
                    return host != null && host.length() > 0 ? host : null;
                });
                InstanceHealthInfo healthInfo = new InstanceHealthInfo();
                healthls.add(healthInfo);
                healthInfo.setInstanceId(instanceid);
                healthInfo.setInstanceUpdateTime(lastTime);
                healthInfo.setCurTouchTime(System.currentTimeMillis());
                Long lastupdate = instanceLastestUpdate.get(instanceid); //实例更新时间
                // On first sight the reported level is trusted and the staleness clock starts now.
                if (lastupdate == null){//第一次获取
                    instanceLastestUpdate.put(instanceid,lastTime);
                    lastestFeatchTime.put(instanceid,System.currentTimeMillis());
                    healthInfo.setLevel(level);
                }else {
                    if (lastupdate.equals(lastTime)){//实例没有更新
                        // Measures the time since a new timestamp was last seen for this instance.
                        // With an interval of 10 s, more than 30 s gives ERROR, between 10 s and
                        // 30 s gives OVERLOAD, and otherwise the stored level is kept.
                        long durationTime = System.currentTimeMillis() - lastestFeatchTime.get(instanceid);
                        if (durationTime > HealthConfig.getBroadcastNotifyInterval() * 1000 * 3){
                            //实例没有更新,3个周期还没刷到新的数据则清除redis数据，并标记为错误
                            jedis.hdel(CLUSTERHEALTHKEY,instanceKey);
                            // After the field is deleted, later reads no longer see this instance.
                            // Its ClusterHealth entry then expires about interval+2 seconds after
                            // the last write, and getHealth reports ERROR from then on.
                            healthInfo.setLevel(HealthLevel.ERROR.getLevel());
                        }else if (durationTime > HealthConfig.getBroadcastNotifyInterval() * 1000)  {
                            //超过一个心跳周期，认为过载
                            healthInfo.setLevel(HealthLevel.OVERLOAD.getLevel());
                        }else {
                            //返回缓存的健康度
                            healthInfo.setLevel(level);
                        }
                    }else {
                        //实例已更新，记录新的数据
                        instanceLastestUpdate.put(instanceid,lastTime);
                        // A changed timestamp restarts the staleness clock.
                        lastestFeatchTime.put(instanceid,System.currentTimeMillis());
                        healthInfo.setLevel(level);
                    }
                }
            }
            // All entries are pushed in one batch, and ClusterHealth drops any whose timestamp is
            // older than the one it already holds.
            ClusterHealth.updateHealth(healthls);
        }catch (Exception e){
            log.error("broadcastHealth error", e);
        }
    }

    /**
     * Redis 存储集群应用名的key，按时间段变更
     * @return
     */
    private String getClusterAppNameKey(){
        // Integer division by 100,000,000 ms changes the suffix roughly every 27.8 hours. For
        // example, a time of 250,000,000 ms gives suffix 2, and every instance in the same window
        // uses the same key.
        return CLUSTERAPPNAMESPREKEY+System.currentTimeMillis()/100000000;
    }

    /**
     * redis 获取集群的应用名
     * @return
     */
    @Override
    public Set<String> getClusterAppName(){
        try(JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()){
           // Reads only the current window's set, so just after a rotation it holds only the apps
           // that have broadcast since then.
           return jedis.smembers(getClusterAppNameKey());
        }catch (Exception e){
            log.error("getClusterAppName error", e);
            // An empty set lets ClusterHealth.getClusterApplicationNames still return the names it
            // derives from its own cache.
            return Collections.emptySet();
        }
    }
}
