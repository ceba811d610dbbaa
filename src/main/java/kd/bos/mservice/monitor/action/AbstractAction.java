/*
 * Base for actions that holds an ActionParam, non-null by default, which withParam replaces and
 * returns fluently.
 */
package kd.bos.mservice.monitor.action;

public abstract class AbstractAction implements Action {

    protected ActionParam param = new ActionParam();

    @Override
    public Action withParam(ActionParam param) {
        this.param = param;
        return this;
    }

    @Override
    public ActionParam getParam() {
        return this.param;
    }
}
