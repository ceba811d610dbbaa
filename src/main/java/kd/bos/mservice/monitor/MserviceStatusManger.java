/*
 * Keeps recent node status snapshots and hands out the newest one. createMserviceStatus builds a
 * snapshot from the app name, the current time and the health from NodeHealth, then offers it to a
 * queue created with limit 20. getMserviceStatus returns that queue's last element and builds a
 * new one only when none is there.
 */
package kd.bos.mservice.monitor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.healthmanage.indicator.ConfigurationIndicator;
import kd.bos.mservice.monitor.healthmanage.node.NodeHealth;

/**
 * @description:节点健康度管理器
 */
public class MserviceStatusManger {

    protected static List<ConfigurationIndicator> healthIndicators = new ArrayList<>(4);

    private static LimitQueue<MserviceStatus> cacheStatus = new LimitQueue<>(20);

    /**
     * Once a snapshot exists it is returned again until something calls createMserviceStatus; any
     * exception, including one from creation, yields null.
     */
    public static MserviceStatus getMserviceStatus() {
        // 每次取最近放入的
        try {
            MserviceStatus ms = cacheStatus.getLast();

            // 没取到马上更新
            if (ms == null) {
                ms = createMserviceStatus();
            }
            return ms;
        } catch (Exception e) {
            return null;
        }
    }

    public static MserviceStatus createMserviceStatus() {
        MserviceStatus ms = new MserviceStatus();
        ms.setTag(Instance.getAppName());
        ms.setTimesnap(System.currentTimeMillis());
        ms.setNodeHealthLevel(NodeHealth.getNodeHealth());

        cacheStatus.offer(ms);
        return ms;
    }

    /**
     * 
     * @Description 是否能够响应： 能响应，则返回true
     * @see NodeHealth#canResponse()
     */
    public static boolean canResponse() {
        return NodeHealth.canResponse();
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    public static String getHealthItemValue() {
        return "";
    }

    /**
     * @Deprecated 废弃
     */
    @Deprecated
    public static Double getHealthValue() {
        return -1d;
    }
}
