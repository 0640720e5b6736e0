/*
 * Immutable set of thresholds used to decide drive allocation and drive health: the single
 * constructor sets every field once, and the getters only expose them.
 */
package net.obmevia.metadata.model;

// drive分配与健康状态的判断条件配置
public class CriterionConfiguration {

    // 分配drive时、候选drive的最少数量
    private int minCandidate;

    // cpu、memory、network、space健康权重的正常水平值之和
    private int normalLevel;

    // 严重水平值
    private int criticalLevel;

    // 警告水平值
    private int warningLevel;

    // driver心跳更新状态信息的时间间隔
    private int heartBeatInterval;

    // drive group中包括的drive个数
    private Integer driveCountOfDriveGroup;

    /**
     * The parameters put warning level before critical level, which is the reverse of the field
     * order; both are ints, so swapping them at a call site compiles but silently exchanges the
     * two thresholds.
     */
    public CriterionConfiguration(int minCandidate, int normalLevel,
        int warningLevel, int criticalLevel, int heartBeatInterval,
        Integer driveCountOfDriveGroup) {
        this.minCandidate = minCandidate;
        this.normalLevel = normalLevel;
        this.warningLevel = warningLevel;
        this.criticalLevel = criticalLevel;
        this.heartBeatInterval = heartBeatInterval;
        this.driveCountOfDriveGroup = driveCountOfDriveGroup;
    }

    public int getMinCandidate() {
        return minCandidate;
    }

    public int getNormalLevel() {
        return normalLevel;
    }

    public int getWarningLevel() {
        return warningLevel;
    }

    public int getCriticalLevel() {
        return criticalLevel;
    }

    public int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    /**
     * Returns the boxed value exactly as it was passed in, so it can be null, and unboxing it into
     * an int then throws NullPointerException.
     */
    public Integer getDriveCountOfDriveGroup() {
        return driveCountOfDriveGroup;
    }
}
