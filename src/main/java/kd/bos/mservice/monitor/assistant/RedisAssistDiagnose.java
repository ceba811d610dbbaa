/*
 * Singleton that holds the latest redis health detail and exception, both set by other code
 * through the two setters, and renders them as one text report on request.
 */
package kd.bos.mservice.monitor.assistant;

public class RedisAssistDiagnose implements AssistDiagnose<String> {
    private final static RedisAssistDiagnose instance = new RedisAssistDiagnose();
    public static RedisAssistDiagnose getInstance(){
        return  instance;
    }
    private Throwable e;
    private String detail;
	public String getAssistantInfo(){

		StringBuilder sb = new StringBuilder();
		// If setHealthDetail was never called, StringBuilder appends the literal text null here.
		sb.append("redis test : ").append(detail);
        if(e != null){
            // The exception trace is appended only while an exception is set; it keeps being
            // reported until setException replaces it, for example with null.
            sb.append("exception occor: \r\n");
            sb.append(ThreadStackUtils.getEStackTrace(e));
        }
		return sb.toString();
	}

    public void setException(Throwable e){
        this.e = e;
    }

    public void setHealthDetail(String s){
        this.detail = s;
    }
}
