/*
 * Keeps the latest full-GC description that other code passes to setLastGcInfo on the shared
 * singleton, and hands it back unchanged on request.
 */
package kd.bos.mservice.monitor.assistant;

public class FullGCAssistDiagnose implements  AssistDiagnose<String>{
		private static final FullGCAssistDiagnose instance = new FullGCAssistDiagnose();
		public static FullGCAssistDiagnose getInstance() {
			return instance;
		}
		
		/**
		 * Empty string until the first setLastGcInfo call, so an early request returns empty text
		 * rather than null.
		 */
		private String lastGcInfo = "";

		@Override
		public String getAssistantInfo() {


			return lastGcInfo;
		}

	    public void setLastGcInfo(String s){
	    	this.lastGcInfo = s;
		}

}
