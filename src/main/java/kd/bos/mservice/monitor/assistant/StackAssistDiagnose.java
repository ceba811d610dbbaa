/*
 * Dumps the stacks of every live thread through ThreadStackUtils, and refuses the permit for two
 * minutes after each dump.
 */
package kd.bos.mservice.monitor.assistant;

import java.util.Map;

public class StackAssistDiagnose implements AssistDiagnose<String>{
											
	long lastGetTimestamp = -1;
    public String getAssistantInfo() {
     
        Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
        // The timestamp is taken after the snapshot, so the two-minute window counts from the
        // capture.
        lastGetTimestamp = System.currentTimeMillis();
        return ThreadStackUtils.getFormatStack(m);
    }
    
    @Override
    public boolean requireOutPermit() {
      
        if(lastGetTimestamp == -1){
            return true;
        }
        if(System.currentTimeMillis() - lastGetTimestamp < 2 * 60 * 1000){
            return false;
        }
        return true;
    }

}
