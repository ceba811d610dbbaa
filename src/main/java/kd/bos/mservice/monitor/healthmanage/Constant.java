/*
 * Holds one shared string constant for the health-management package.
 */
package kd.bos.mservice.monitor.healthmanage;

public class Constant {
    public static final String BOS_HEALTHMANAGE = "bos-healthmanage";
}
