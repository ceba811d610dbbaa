/*
 * Marks the instance as paused by the monitor through ServiceUtil and logs the triggering
 * indicator and description; Resume reverses it.
 */
package kd.bos.mservice.monitor.action.impl;

import kd.bos.mservice.monitor.action.AbstractAction;

/**
 * @description:控制节点暂停能力
 */
public class Pause extends AbstractAction {

    @Override
    public void execute() {
        // 标记实例被监控暂停
        ServiceUtil.pausedServerByMonitor(true);
        ServiceUtil.warn("Pause sevice becase " + param.getIndicator() + " is " + param.getDesc());
    }
}
