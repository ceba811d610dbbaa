/*
 * Defines a prefix of the platform line separator followed by four spaces.
 */
package kd.bos.mservice.monitor;

public class NodeHealthUtils {

    public final static String TRACE_PREFIX = System.getProperty("line.separator") + "    ";

}
