/*
 * Fluent parameters for an action: indicator, level, description and wait seconds, which Dump,
 * Pause, Restart and Resume read.
 */
package kd.bos.mservice.monitor.action;

public class ActionParam {

    private String indicator = "";

    private int level = -1;

    private String desc = "";

    private int waitSeconds = 1;

    public String getIndicator() {
        return indicator;
    }

    /**
     * Appends rather than replaces: from the empty default, withIndicator("cpu") gives a space, a
     * backslash and cpu; withDesc joins its parts with a space, a backslash and a space.
     */
    public ActionParam withIndicator(String indicator) {
        this.indicator = this.indicator + " \\" + indicator;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public ActionParam withDesc(String desc) {
        this.desc = this.desc + " \\ " + desc;
        return this;
    }

    public int getWaitSeconds() {
        return waitSeconds;
    }

    public ActionParam withWaitSeconds(int waitSeconds) {
        this.waitSeconds = waitSeconds;
        return this;
    }

    public int getLevel() {
        return level;
    }

    public ActionParam withLevel(int level) {
        this.level = level;
        return this;
    }
}
