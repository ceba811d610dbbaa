/*
 * Picks the ClusterNotifyHealth implementation from the extension lookup, using the broadcast type
 * from HealthConfig, which is queried on every getNotifyer call.
 */
package kd.bos.mservice.monitor.healthmanage.cluster;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.monitor.healthmanage.config.HealthConfig;

public class ClusterNotifyHealthFactory {

    private static ExtensionFactory<ClusterNotifyHealth> lookupFactory = ExtensionFactory.getExtensionFacotry(ClusterNotifyHealth.class);

    public static ClusterNotifyHealth getNotifyer() {
        return lookupFactory.getExtension(HealthConfig.getBroadcastType());
    }

}
