package kd.bos.mservice.monitor.healthmanage.cluster;

import java.util.Set;

import kd.bos.mservice.monitor.healthmanage.indicator.WorstIndicatorInfo;

/**
 * Transport for sharing instance health across the cluster. The implementation is picked by
 * HealthConfig.getBroadcastType().
 */
public interface ClusterNotifyHealth {
    /**
     * broadcast self instance health change to cluster, maybe other service center
     * @param worst
     */
    void broadcastHealth(WorstIndicatorInfo worst);

    /**
     * receive other isntance health level change
     */
    void receiveHealth();

    /**
     * get cluster applicationName
     * @return
     */
    Set<String> getClusterAppName();

}
