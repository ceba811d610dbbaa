/*
 * Holds one instance's row of RPC statistics: its id, the host string from ClusterHealth, and the
 * ten-second average TPS filled in by RpcInvokeStatictics.
 */
package kd.bos.mservice.monitor.healthmanage.inspect;

/**
 * StatisticsInfo
 *
 */
public class StatisticsInfo {

	private String instanceid;
	private String hosts;
	private int tps;
	public String getInstanceid() {
		return instanceid;
	}
	public void setInstanceid(String instanceid) {
		this.instanceid = instanceid;
	}
	public String getHosts() {
		return hosts;
	}
	public void setHosts(String hosts) {
		this.hosts = hosts;
	}
	public int getTps() {
		return tps;
	}
	public void setTps(int count) {
		this.tps = count;
	}
}
