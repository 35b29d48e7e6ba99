/*
 * Holds the settings for retrying with growing delays and computes each delay from them. Instances
 * come from DEFAULT_OPTIONS or from Builder, which fills in one private instance field by field,
 * while RetryOptions itself offers only getters.
 */
package in.mpower.getactive.mapp.android.common.data;

public class RetryOptions {

    public static final RetryOptions DEFAULT_OPTIONS = new RetryOptions();
    private boolean executeOrFail = true;
    private boolean retryOnServerError = false;
    private int maxRetries = 10;
    private int initialCoolOffms = 1000;
    private int incrementms = 1000;
    private float factor = 2.0f;
    private int maxCoolOffms = 60000;

    /**
     * Package-private, so code elsewhere gets instances through builder() or DEFAULT_OPTIONS.
     */
    RetryOptions() {
    }

    public boolean isExecuteOrFail() {
        return executeOrFail;
    }

    public boolean isRetryOnServerError() {
        return retryOnServerError;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getInitialCoolOffms() {
        return initialCoolOffms;
    }

    public float getFactor() {
        return factor;
    }

    public int getMaxCoolOffms() {
        return maxCoolOffms;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        RetryOptions ro = null;

        public Builder() {
            ro = new RetryOptions();
        }

        public Builder executeOrFail(boolean executeOrFail) {
            ro.executeOrFail = executeOrFail;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            ro.maxRetries = maxRetries;
            return this;
        }

        public Builder unlimitedRetries() {
            ro.maxRetries = -1;
            return this;
        }

        public Builder initialCoolOffms(int initialCoolOffms) {
            ro.initialCoolOffms = initialCoolOffms;
            return this;
        }

        public Builder incrementms(int incrementms) {
            ro.incrementms = incrementms;
            return this;
        }

        public Builder maxCoolOffms(int maxCoolOffms) {
            ro.maxCoolOffms = maxCoolOffms;
            return this;
        }

        public Builder factor(float factor) {
            ro.factor = factor;
            return this;
        }

        public Builder retryOnServerError(boolean retryOnServerError) {
            ro.retryOnServerError = retryOnServerError;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so further builder calls keep
         * changing the object already returned.
         */
        public RetryOptions build() {
            return ro;
        }
    }

    public int getIncrementms() {
        return incrementms;
    }

    /**
     * Computes initial + factor^n * increment, capped at max(initial, maxCoolOff). A negative
     * initial or increment counts as 0 and a factor under 1 counts as 1. With defaults, n=0 gives
     * 1000+1*1000=2000, n=3 gives 1000+8*1000=9000, and n=6 gives 65000, capped to 60000. An
     * oversized double saturates to Integer.MAX_VALUE in the int cast before the cap applies.
     */
    public int getNextRetryInms(int curRetryNum) {
        return Math.min((int) (Math.max(0, getInitialCoolOffms()) + Math.pow(Math.max(1, getFactor()), curRetryNum) *
                Math.max(0, getIncrementms())), Math.max(Math.max(0, getInitialCoolOffms()), getMaxCoolOffms()));
    }
}
