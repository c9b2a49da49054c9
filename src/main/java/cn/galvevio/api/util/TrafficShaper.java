package cn.galvevio.api.util;

import cn.galvevio.api.data.exception.RateLimitException;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Limits the calls of each key (for example "GroupReverse") to a number of permits per second,
 * each key on its own.
 */
public class TrafficShaper {

    private static final double DEFAULT_PERMITS_PER_SECOND = 1000d;

    private volatile double permitsPerSecond = DEFAULT_PERMITS_PER_SECOND;
    private final ConcurrentMap<String, RateLimiter> limiters = new ConcurrentHashMap<String, RateLimiter>();

    /**
     * Takes one permit of the key without waiting.
     *
     * @return true when a permit was taken.
     * @throws RateLimitException when the key has used up its rate.
     */
    public boolean tryAcquire(String key) throws RateLimitException {
        RateLimiter limiter = limiters.get(key);
        if (limiter == null) {
            RateLimiter created = RateLimiter.create(permitsPerSecond);
            limiter = limiters.putIfAbsent(key, created);
            if (limiter == null) {
                limiter = created;
            }
        }
        if (!limiter.tryAcquire()) {
            throw new RateLimitException("rate of " + key + " exceeded: " + limiter.getRate() + " per second");
        }
        return true;
    }

    /**
     * The rate of every key, in permits per second.
     */
    public void setPermitsPerSecond(double permitsPerSecond) {
        this.permitsPerSecond = permitsPerSecond;
        for (Map.Entry<String, RateLimiter> entry : limiters.entrySet()) {
            entry.getValue().setRate(permitsPerSecond);
        }
    }
}
