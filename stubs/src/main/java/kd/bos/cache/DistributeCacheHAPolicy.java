/* Stand-in of the platform: how a distributed cache region is kept available; nothing to do for a region in memory. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean transferToLocal, boolean syncToRemote) {
    }
}
