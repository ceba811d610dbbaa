/*
 * Contract for a provider that returns one diagnostic snapshot; the permit check lets every
 * request through unless an implementation overrides it.
 */
package kd.bos.mservice.monitor.assistant;

public interface AssistDiagnose<T> {

    public T getAssistantInfo();

    default boolean requireOutPermit(){
        return true;
    };
}
