/*
 * Stops the JVM with exit status 1. It logs the reason, waits waitSeconds and reports itself to
 * HealthReporter. It then exits after one second inside a container or, elsewhere, after logging a
 * restart command and waiting three seconds.
 */
package kd.bos.mservice.monitor.action.impl;

import java.util.concurrent.locks.LockSupport;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.action.AbstractAction;
import kd.bos.mservice.monitor.report.HealthReporter;
import kd.bos.util.EnvUtils;

/**
 * @description:控制节点重启能力
 */
public class Restart extends AbstractAction {

    private static Log logger = LogFactory.getLog(Restart.class);

    @Override
    public void execute() {

        ServiceUtil.warn("will auto restart because " + param.getIndicator() + " is error," + param.getDesc());
        LockSupport.parkNanos(param.getWaitSeconds() * 1000000000L);
        // Reported here because System.exit never returns, so NodeAction's own report after
        // execute does not run.
        HealthReporter.getInstance().reportAction(getClass().getSimpleName(), getParam());
        // 容器版本直接退出
        if (EnvUtils.isRunningInsideContainer()) {
            LockSupport.parkNanos(1000000000);
            System.exit(1);
        } else {
            // 非容器版本，记录重启命令后退出
            try {
                // Example: user.dir /app on Linux with no restartCmd gives /app/start.sh restart.
                // If user.dir is unset, the exception is caught and logged and the JVM keeps
                // running.
                String cmdPath = System.getProperty("user.dir");
                if (!cmdPath.endsWith("/")) {
                    cmdPath += "/";
                }

                String propCmd = System.getProperty("restartCmd");
                if (propCmd != null)
                    cmdPath += propCmd;
                else {
                    if (EnvUtils.isWindows())
                        cmdPath += "start.bat restart";
                    else
                        cmdPath += "start.sh restart";
                }
                ServiceUtil.warn("Execute " + cmdPath + " to restart and will exit smoothly!!");
                LockSupport.parkNanos(3 * 1000000000L);
                System.exit(1);
            } catch (Exception e) {
                logger.error("restart error", e);
            }
        }

    }
}
