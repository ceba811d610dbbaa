/*
 * Returns the first out-of-memory stack recorded by OutOfMemoryObserver, and refuses the permit
 * for two minutes (2 * 60 * 1000 = 120000 ms) after each read.
 */
package kd.bos.mservice.monitor.assistant;

import kd.bos.thread.OutOfMemoryObserver;

public class OOMStackAssistDiagnose implements  AssistDiagnose<String>{
    @Override
    public String getAssistantInfo() {
    	// The timestamp is set before the lookup, so even a read that finds no recorded stack
    	// starts the two-minute refusal window.
    	lastGetTimestamp = System.currentTimeMillis();
        return OutOfMemoryObserver.getFirstOOMStack();
    }
    
    long lastGetTimestamp = -1;
    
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
