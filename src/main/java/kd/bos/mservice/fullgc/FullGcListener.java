package kd.bos.mservice.fullgc;

/**
 * Full GC监听器，在Full GC通知线程中同步回调，处理时间要足够短
 */
public interface FullGcListener {

	/**
	 * 超载事件：Full GC前后老年代内存占用都处于较高比例
	 * @param duration Full GC耗时（毫秒）
	 * @param summ 汇总的内存回收信息
	 */
	void overloadAction(long duration,MemoryRecycle summ);
	
	/**
	 * 恢复事件：Full GC回收了足够比例的内存
	 * @param duration Full GC耗时（毫秒）
	 * @param summ 汇总的内存回收信息
	 */
	void recoverAction(long duration,MemoryRecycle summ);
	/**
	 * 唯一标识
	 * @return
	 */
	String name();
}
