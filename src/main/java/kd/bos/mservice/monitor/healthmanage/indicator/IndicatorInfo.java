/*
 * Serializable holder that pairs an indicator's name with its integer health level; it can be
 * filled through the no-argument constructor and the setters, or in one step through the
 * two-argument constructor.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.io.Serializable;

/**
 * An indicator's name and health level.
 */
public class IndicatorInfo implements Serializable {

    private static final long serialVersionUID = 2546843271905328741L;

    private String name;

    private int level;

    public IndicatorInfo() {

    }

    public IndicatorInfo(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
