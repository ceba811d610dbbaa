/*
 * Reports which code holds active database connections. Recorded connection stacks are grouped by
 * identical text and counted. When no entry carries a stack, it falls back to live thread stacks:
 * threads named in the connection records, plus threads whose frames
 * DBPoolIndicator.isStatckElementsForDBWait accepts.
 */
package kd.bos.mservice.monitor.assistant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.datasource.DataSourceMXBeanImpl;
import kd.bos.mservice.monitor.healthmanage.indicator.DBPoolIndicator;

/**
 * 取DB连接池活跃堆栈
 */
public class DBActionConnectionAssistDiagnose  implements AssistDiagnose<String>{

	@Override
	public String getAssistantInfo() {
		List<Map<String, String>> connectionActiveThreadList = DataSourceMXBeanImpl.get().getActiveConnectionThreadsInfo();
		Map<String, AtomicInteger> stackCounts = new HashMap<>(1);
		Set<String> activeThreadNames = new HashSet<>(2);
		connectionActiveThreadList.forEach( m1 ->{
			String stack = m1.get("conActiveStack");
			if(stack != null && stack.length() > 0) {
				// Identical stack strings share one counter; for example, three connections opened
				// from the same call path yield a single line showing count 3.
				stackCounts.computeIfAbsent(stack, k->new AtomicInteger(0)).incrementAndGet();
			}
			String thread = m1.get("conActiveThread");
			// Thread names are collected even when the entry has no stack, because only the
			// fallback branch uses them; an entry without this key adds null to the set.
			activeThreadNames.add(thread);
		});
		// The fallback runs only when no entry had a non-empty stack, so a single recorded stack
		// suppresses the live-thread search.
		if(!stackCounts.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("conActiveStack: \n");
			stackCounts.forEach((stack,count) -> {
				sb.append("[count of stack trace:").append(count.get()).append("]   \t")
				  .append(stack).append("\n");
				});
			return sb.toString();
		}else {
			 Map<Thread, StackTraceElement[]> threadMap = new HashMap<>(8);
			 Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
			 m.forEach( (t,s) -> {
				  // Names are compared with Thread.toString(), the full descriptive form, rather
				  // than with getName().
				  if(activeThreadNames.contains(t.toString()) || DBPoolIndicator.isStatckElementsForDBWait(s)) {
					  threadMap.put(t, s);
				  }
			 });
			 return ThreadStackUtils.getFormatStack(threadMap);
		}
	}

}
