package kd.bos.mservice.monitor.action.impl;

import kd.bos.mservice.monitor.action.AbstractAction;

/**
 * @description:控制节点恢复暂停
 */
public class Resume extends AbstractAction {
    @Override
    public void execute() {
        // Clears the monitor pause flag that Pause sets.
        ServiceUtil.pausedServerByMonitor(false);
        ServiceUtil.warn("resume sevice becase " + param.getIndicator() + " is recoveried," + param.getDesc());

    }
}
