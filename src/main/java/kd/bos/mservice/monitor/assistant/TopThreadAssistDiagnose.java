/*
 * Samples per-thread CPU time and stacks over a short window and ranks threads by the CPU they
 * used between their first and last samples. It reports the top entries with a usage percentage
 * and how often each distinct stack appeared. Each genCpuTime round adds one sample to a queue per
 * thread id; getAssistantInfo then sorts and drains those queues. The call blocks its caller for
 * the whole sampling window, about 2 s with the defaults.
 */
package kd.bos.mservice.monitor.assistant;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.mservice.monitor.LimitQueue;

/**
 * 采样CPU占用最高的线程及其堆栈
 */

public class TopThreadAssistDiagnose  implements AssistDiagnose<String>{

	/**
	 * The loop runs caiyang + 1 times because the count is tested before decrementing: with 3 and
	 * 500 ms that gives 4 samples, the first and last about 1.5 s apart.
	 */
	private int caiyang = 3;
	/**
	 * Number of ranked entries examined; entries under the 2 percent cut-off are skipped, so fewer
	 * lines may be printed.
	 */
	private int topN = 5;
	private int waitperiod = 500;//ms
	/**
	 * Frames kept per rendered stack; longer stacks are cut and marked with ENDTAG.
	 */
	private static int maxStack = 1000;
	private static String ENDTAG = ".......";
	@Override
	public String getAssistantInfo() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// Ids are taken once before sampling, so threads started during the window are never
		// measured.
		long[] threadids = bean.getAllThreadIds();

		Map<Long,LimitQueue<TInfo>> map = new HashMap<>(2);
		long beginTime = System.nanoTime();

		int i = caiyang;
		while(i -- >=0) { // 采样次数

			genCpuTime(bean,threadids,map);
			// 500 ms times 1000000 gives 500000000 ns of pause between rounds.
			LockSupport.parkNanos(waitperiod * 1000000L);// 单次采样时间间隔
		}
		// Wall time from the first sample to the last (the pause after the last one left out); it is
		// the denominator for the usage figure.
		long caiyangCpuTotalTime = System.nanoTime() - beginTime - waitperiod * 1000000L;

		List<Map.Entry<Long,LimitQueue<TInfo>>> ls = new ArrayList<>(map.entrySet());

		Collections.sort(ls, new Comparator<Map.Entry<Long,LimitQueue<TInfo>>>() {

			@Override
			public int compare(Map.Entry<Long,LimitQueue<TInfo>> o1, Map.Entry<Long,LimitQueue<TInfo>> o2) {
				LimitQueue<TInfo> q1 =  o1.getValue();
				LimitQueue<TInfo> q2 =  o2.getValue();
				// CPU use is the last cumulative getThreadCpuTime value minus the first, in
				// nanoseconds; comparing q2 to q1 sorts in descending order, so the busiest thread
				// comes first.
				long q1cputime = q1.getLast().cpuUseTime - q1.getFirst().cpuUseTime;
				long  q2cputime = q2.getLast().cpuUseTime - q2.getFirst().cpuUseTime;
				return Long.compare(q2cputime, q1cputime);
			}
		});
		StringBuilder sb=new StringBuilder();

		for(int j=0;j<topN;j++) {
			LimitQueue<TInfo> queue = ls.get(j).getValue();
			long gtotalCpuTime = queue.getLast().cpuUseTime - queue.getFirst().cpuUseTime;
			String threadName = queue.getLast().threadname;

			// Integer percent of wall time: 300 ms of CPU over a 1500 ms run gives 20. Threads
			// below 2 are skipped.
			double cpuuse = gtotalCpuTime * 100L /caiyangCpuTotalTime;

			if(cpuuse < 2) {
				continue;
			}

			// cpuuse is a double holding the integer percentage, so 20 prints as 20.0.
			sb.append(String.format("top %s :thread[%s] usage %s",j+1,threadName,cpuuse)).append(" ; ");
			sb.append("stack is :\r\n");

			// Polling empties the queue while counting how many samples showed each distinct stack
			// text; for example, 3 of 4 samples on the same frames prints [3/4 times appeared].
			TInfo info = queue.poll();
			Map<String, AtomicInteger> stackStatics = new HashMap<String, AtomicInteger>(8);
			AtomicInteger total = new AtomicInteger(0);
			while(info != null) {
				stackStatics.computeIfAbsent(info.stack, k-> new AtomicInteger(0)).incrementAndGet();
				info = queue.poll();
				total.incrementAndGet();
			}
			stackStatics.forEach( (k,v)->sb.append("[").append(v).append("/").append(total.get()).append(" times appeared]").append("\r\n").append(k).append("\r\n"));

			sb.append("\r\n\r\n");
		}
		return sb.toString();
	}

	/**
	 * One sampling round: takes a fresh stack snapshot, indexes it by thread id, and for each id
	 * from the initial list records cumulative CPU time, current name and rendered stack into that
	 * thread's queue.
	 */
	private void genCpuTime(ThreadMXBean bean, long[] threadids, Map<Long,LimitQueue<TInfo>> map) {
		Map<Thread, StackTraceElement[]> threadsMap = Thread.getAllStackTraces();
		Map<Long,Thread> threadsIdMap = new HashMap<Long, Thread>(16);
		threadsMap.forEach( (t,v) -> {
			threadsIdMap.put(t.getId(), t);
		});
		for(long threadid : threadids) {
			// The sampling thread itself is skipped, so its own work never shows up in the
			// ranking.
			if( Thread.currentThread().getId() == threadid){
				continue;
			}
			Thread thread = threadsIdMap.get(threadid);
			// A thread that is missing from this round's snapshot gets no sample for the round.
			if( thread == null){
				continue;
			}
			// Queue capacity is caiyang + 1, the number of rounds, which is 4 with the defaults.
			LimitQueue<TInfo>  queue = map.computeIfAbsent(threadid, k->new LimitQueue<>(caiyang+1) );
			long cputime = bean.getThreadCpuTime(threadid);
			TInfo tinfo = new TInfo();
			tinfo.cpuUseTime = cputime;
			tinfo.threadname = thread.getName();
			tinfo.stack = getStack(threadsMap.get(thread),threadid);
			queue.offer(tinfo);
		}

	}

	/**
	 * Each frame is followed by a space, three carriage returns and a newline; a stack of maxStack
	 * frames or more, including exactly 1000, gets ENDTAG appended.
	 */
	private String getStack(StackTraceElement[] ses, long threadid) {
		StringBuilder sb=new StringBuilder();
		for(int i=0;(i<maxStack && i < ses.length);i++) {
			sb.append(ses[i].toString()).append(" \r\r\r\n ");
		}
		if(ses.length>=maxStack) {
			sb.append(ENDTAG);
		}
		return sb.toString();
	}

	/**
	 * One sample: cumulative CPU nanoseconds, the thread name and the rendered stack at that
	 * moment.
	 */
	static class TInfo{
		long cpuUseTime;
		String threadname;
		String stack;
	}

}
