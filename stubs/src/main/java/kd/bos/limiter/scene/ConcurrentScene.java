/*
 * Stand-in of the platform: a limited scene as stored in the platform table T_LIMITER_SCENE.
 * Limit type 0 limits the runs at one time to maxConcurrency (null: no limit).
 */
package kd.bos.limiter.scene;

public class ConcurrentScene {
    private final String number;
    private final int limitType;
    private final boolean limitEnable;
    private final Integer maxConcurrency;

    public ConcurrentScene(String number, int limitType, boolean limitEnable, Integer maxConcurrency) {
        this.number = number;
        this.limitType = limitType;
        this.limitEnable = limitEnable;
        this.maxConcurrency = maxConcurrency;
    }

    public String getNumber() {
        return number;
    }

    public int getLimitType() {
        return limitType;
    }

    public boolean isLimitEnable() {
        return limitEnable;
    }

    public Integer getMaxConcurrency() {
        return maxConcurrency;
    }
}
