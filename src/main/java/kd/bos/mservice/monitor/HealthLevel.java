/*
 * Ties each node health state to a numeric level, higher meaning worse, and converts a level back
 * into a state.
 */
package kd.bos.mservice.monitor;

/**
 * @description:设置健康状态
 */
public enum HealthLevel {

    INITIAL(-1), NORMAL(10), BUSY(40), OVERLOAD(100), ERROR(200);

    private int level;

    HealthLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Exact matches only; any unmatched value becomes ERROR.
     */
    public static HealthLevel from(int level) {
        if (level == 0) {
            return INITIAL;
        }

        if (level == 10) {
            return NORMAL;
        }

        if (level == 40) {
            return BUSY;
        }

        if (level == 100) {
            return OVERLOAD;
        }

        return ERROR;
    }
}
