package cn.galvevio.api.util;

import cn.galvevio.api.data.exception.RateLimitException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Limits the calls of each key (for example "GroupReverse") to a number of permits per second,
 * each key on its own: a token bucket that holds a second's permits (at least one), starts full
 * and refills at the rate.
 */
public class TrafficShaper {

    private static final double DEFAULT_PERMITS_PER_SECOND = 1000d;

    private volatile double permitsPerSecond = DEFAULT_PERMITS_PER_SECOND;
    private final ConcurrentMap<String, Bucket> buckets = new ConcurrentHashMap<String, Bucket>();

    /**
     * Takes one permit of the key without waiting.
     *
     * @return true when a permit was taken.
     * @throws RateLimitException when the key has used up its rate.
     */
    public boolean tryAcquire(String key) throws RateLimitException {
        Bucket bucket = buckets.get(key);
        if (bucket == null) {
            Bucket created = new Bucket(permitsPerSecond);
            bucket = buckets.putIfAbsent(key, created);
            if (bucket == null) {
                bucket = created;
            }
        }
        double rate = permitsPerSecond;
        if (!bucket.take(rate)) {
            throw new RateLimitException("rate of " + key + " exceeded: " + rate + " per second");
        }
        return true;
    }

    /**
     * The rate of every key, in permits per second.
     */
    public void setPermitsPerSecond(double permitsPerSecond) {
        this.permitsPerSecond = permitsPerSecond;
    }

    private static final class Bucket {
        private double tokens;
        private long lastNanos = System.nanoTime();

        private Bucket(double rate) {
            this.tokens = Math.max(1d, rate);
        }

        private synchronized boolean take(double rate) {
            long now = System.nanoTime();
            tokens = Math.min(Math.max(1d, rate), tokens + (now - lastNanos) / 1e9d * rate);
            lastNanos = now;
            if (tokens < 1d) {
                return false;
            }
            tokens -= 1d;
            return true;
        }
    }
}
