package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * InvokeStatisticsFactory
 *
 */
public class InvokeStatisticsFactory {
	
    private static Map<String, InvokeStatistics> factorys = new ConcurrentHashMap<>(2);
	
	public final static String RPCSTATICTICSTYPE = "rpc";
	
	/**
	 * @param type
	 * @return		statistics for the given type, or null for an unknown type
	 */
	public static InvokeStatistics getInvokeStatictics(String type) {
		// A null from the mapping function stores nothing, so an unknown type returns null and is
		// retried on the next call. "rpc" is matched ignoring case.
		return factorys.computeIfAbsent(type, k -> {
			if(RPCSTATICTICSTYPE.equalsIgnoreCase(type)) {
				return new RpcInvokeStatictics();
			}
			return null;
		});
		
	}
	
	public static Collection<InvokeStatistics> getAllStatistics() {
		return factorys.values();
	}
}
