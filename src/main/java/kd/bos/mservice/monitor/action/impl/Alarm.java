/*
 * Empty action: running it through NodeAction only produces the report.
 */
package kd.bos.mservice.monitor.action.impl;

import kd.bos.mservice.monitor.action.AbstractAction;

/**
 * @description:通知行为（空实现）
 */
public class Alarm extends AbstractAction {

    @Override
    public void execute() {
    }
}
