/*
 * Keeps UnitResolverRunnable items in the AbstractCache base and tells it how to match them: a
 * string is compared with a runnable's id, and two runnables match when their ids are equal.
 * getAllServers maps the cached runnables to their servers.
 */
package com.philips.guardian.cache;

import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.unitresolver.UnitResolverRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * The unit resolver's runnables, one per configured server, keyed by server id ("host:port").
 */
public class UnitResolverCache extends AbstractCache<UnitResolverRunnable> {

    public UnitResolverCache() {
        super();
    }

    /**
     * The servers of all cached runnables, in cache order.
     */
    public List<IServer> getAllServers() {
        List<IServer> servers = new ArrayList<>();
        for (UnitResolverRunnable runnable : getAll()) {
            servers.add(runnable.getServer());
        }
        return servers;
    }

    @Override
    protected boolean isMatch(UnitResolverRunnable cacheItem, String compareItem) {
        // A null key or a runnable without an id never matches, so such a runnable cannot be found
        // by id.
        return cacheItem != null && compareItem != null
                && cacheItem.getId() != null && cacheItem.getId().equals(compareItem);
    }

    @Override
    protected boolean isMatch(UnitResolverRunnable cacheItem, UnitResolverRunnable compareItem) {
        // Two runnables that both lack an id do not match each other.
        return cacheItem != null && compareItem != null
                && cacheItem.getId() != null && cacheItem.getId().equals(compareItem.getId());
    }
}
