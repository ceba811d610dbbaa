// Platform stand-in: the governance settings, from system properties.
package kd.bos.govern;

public class GovernConfigs {

    public static int getReportBatchSize() {
        return Integer.getInteger("govern.report.batchsize", 100);
    }
}
