/*
 * Dumps the stacks of only those live threads whose ids RunningThreadManage reports as running,
 * formats them through ThreadStackUtils, and refuses repeat dumps through requireOutPermit for two
 * minutes after each one.
 */
package kd.bos.mservice.monitor.assistant;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.thread.RunningThreadManage;

public class BackendThreadStackAssistDiagnose implements  AssistDiagnose<String>{
		
		/**
		 * Millisecond time of the latest dump; -1 until the first dump, and requireOutPermit
		 * always allows that case.
		 */
		long lastGetTimestamp = -1;
	    public String getAssistantInfo() {
	
	        Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
	        Set<Long> ids = RunningThreadManage.getRunningThreadIds();
	        Map<Thread, StackTraceElement[]> backendThreadMap = new HashMap<>(8);
	        lastGetTimestamp = System.currentTimeMillis();
	        m.forEach((t,s)->{
	            // Threads are matched by id, so a running id whose thread is missing from the
	            // stack snapshot is left out of the result.
	            if(ids.contains(t.getId())){
	                backendThreadMap.put(t,s);
	            }
	        });
	        return ThreadStackUtils.getFormatStack(backendThreadMap);
	    }
	    
	    @Override
	    public boolean requireOutPermit() {
	      
	        if(lastGetTimestamp == -1){
	            return true;
	        }
	        // A check within 120000 ms (two minutes) of the last dump is refused; for example, a
	        // dump at t and a check at t + 90 s returns false, and a check at t + 130 s returns
	        // true.
	        if(System.currentTimeMillis() - lastGetTimestamp < 120000){
	            return false;
	        }
	        return true;
	    }

	}
