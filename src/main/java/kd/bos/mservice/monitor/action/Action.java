/*
 * Contract for a runnable monitor action configured with an ActionParam.
 */
package kd.bos.mservice.monitor.action;

public interface Action {

    public Action withParam(ActionParam param);

    public ActionParam getParam();

    public void execute();
}
