package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.List;

/**
 * InvokeStatistics
 *
 */
public interface InvokeStatistics {

	/**
	 * get statictics name
	 */
	public String getName();
	
	/**
	 * get statictics
	 */
	public List<StatisticsInfo> statistics();
	
	/**
	 * get TPS by instance id
	 * @param instanceid
	 */
	public int getTps(String instanceid) ;
	
	/**
	 * add selected statistics
	 * @param instanceid
	 */
	public void select(String instanceid) ;
	
	/**
	 * add invoked statistics
	 * @param instanceid
	 */
	public void invoked(String instanceid) ;
}
