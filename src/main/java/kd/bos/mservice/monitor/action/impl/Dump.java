package kd.bos.mservice.monitor.action.impl;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.locks.LockSupport;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.action.AbstractAction;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.EnvUtils;

/**
 * @description:提供JVM Dump能力，通过jmap命令抓取堆转储
 */
public class Dump extends AbstractAction {

    /**
     * Path separator used to make sure exactly one "/" joins path segments.
     */
    private static final String SEPARATOR = "/";

    private static final String DUMPPATH_KEY = "dump.path";

    /**
     * Dump files go to dump.path, falling back to user.dir.
     */
    private static final String dumpPath = ConfigurationUtil.getString(DUMPPATH_KEY,
            ConfigurationUtil.getString("user.dir"));

    private static final String javaHome = ConfigurationUtil.getString("JAVA_HOME");

    private static Log logger = LogFactory.getLog(Dump.class);

    @Override
    public void execute() {
        // jmap is found under JAVA_HOME, so without it no dump is taken.
        if (null == javaHome) {
            ServiceUtil.warn("please set JAVA_HOME ");
            return;
        }
        // Runs "<JAVA_HOME>/bin/jmap" with the arguments
        // "-dump:live,format=b,file=<dumpPath>/<time>-<instanceId>-<0..999>.hprof" and "<pid>"; the
        // random suffix separates dumps taken in the same second.
        String jmap = javaHome + (javaHome.endsWith(SEPARATOR) ? "" : SEPARATOR) + "bin/jmap";
        StringBuilder sb = new StringBuilder("-dump:live,format=b,file=");
        sb.append(dumpPath).append(dumpPath.endsWith(SEPARATOR) ? "" : SEPARATOR);
        // 加上当前应用的实例名称
        sb.append(ServiceUtil.getDateTime()).append("-").append(Instance.getInstanceId()).append("-")
            .append(new SecureRandom().nextInt(1000)).append(".hprof");
        try {
            // start does not wait for jmap, so the park below gives it time before the next action
            // runs. Its output is discarded.
            new ProcessBuilder(jmap, sb.toString(), String.valueOf(EnvUtils.getPid())).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (param.getWaitSeconds() > 0) {
                LockSupport.parkNanos(param.getWaitSeconds() * 1000000000L);
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

}
