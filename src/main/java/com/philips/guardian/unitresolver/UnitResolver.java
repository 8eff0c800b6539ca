/*
 * Keeps a cache of per-server ping runnables in step with the server list stored in shared
 * preferences, and runs those runnables on one background handler thread. The constructor starts
 * the thread, registers for preference changes, loads the list on a background task and posts a
 * ping loop that repeats every 500 ms. Each pass sets every server's ping rate from its connection
 * state and the static logged-in server, then posts each runnable whose interval has passed onto
 * the same thread. A change to the list preference sends a local broadcast and rebuilds the cache;
 * destroy stops the loop and the thread.
 */
package com.philips.guardian.unitresolver;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.cache.UnitResolverCache;
import com.philips.guardian.comm.connection.TlsSocketFactoryHelper;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.helper.PredicateFilter;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.List;

public class UnitResolver extends ContextWrapper implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * One runnable per server id; the ping loop reads it on the handler thread and
     * updateServerList rewrites it while holding mCacheLock.
     */
    private final UnitResolverCache mCache;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private final SharedPreferences mSharedPrefs;
    /**
     * Static, so cache rebuilds are serialized across every instance, not only within this one.
     */
    private final static Object mCacheLock = new Object();

    private static String TAG = "UnitResolver";
	/**
	 * Set through setLoggedInServer and compared with each server's toString; while it is empty,
	 * every server is treated as the logged-in one when ping rates are chosen.
	 */
	private static String loggedInServer = "";

	private final Runnable pingRun = new Runnable()
    {
        @Override
        public void run() {
			pingCode();
			// Reposting keeps the loop alive until destroy clears pending callbacks; how often a
			// server is actually pinged depends on shouldPing, not on this delay.
			mHandler.postDelayed(this, 500);
		}

	};

	/**
	 * Single extra pass used after the cache changes; new runnables start at the minimum last-ping
	 * time, so they are pinged at once instead of on the next tick.
	 */
	private final Runnable pingOnce = UnitResolver.this::pingCode;


	public static void setLoggedInServer(String server){loggedInServer = server;}
    
    public UnitResolver(Context baseContext) {
        super(baseContext);
        
        mHandlerThread = new HandlerThread("UnitResolver");
        mHandlerThread.start();
        // getLooper waits for the started thread's looper and returns null only if the thread is
        // not alive; then no handler exists and the ping loop is never posted.
        if (mHandlerThread.getLooper() != null) {
            mHandler = new Handler(mHandlerThread.getLooper());
        } else {
            mHandler = null;
        }
        
        mCache = new UnitResolverCache();
        
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        
        // load the initial server list in the background
        AsyncTask.execute(UnitResolver.this::updateServerList);
        
        if (mHandler != null) {
            // start ping logic
            mHandler.post(pingRun);
        }
    }

    private void pingCode() {
		for (UnitResolverRunnable runnable : mCache.getAll()) {
			adjustPingInterval(runnable.getServer());
			if (runnable.shouldPing()) {
				// Posted to the same thread, so pings run one after another once this pass
				// returns.
				mHandler.post(runnable);
			}
		}

		return;
	}

    /**
     * Disconnected servers get the high rate when they are the logged-in server or none is set,
     * and very low otherwise; connected servers get low or very low by the same test. With
     * loggedInServer "a", a disconnected server "b" gets setPingVeryLow.
     */
    private void adjustPingInterval(IServer server) {
		if (!server.isConnected()) {
			if (loggedInServer.isEmpty() || loggedInServer.equals(server.toString())){
				server.getTimeoutSettings().setPingHigh();
			}
			else{
				server.getTimeoutSettings().setPingVeryLow();
			}
		} else if (server.isConnected()) {
			if (loggedInServer.isEmpty() || loggedInServer.equals(server.toString())){
				server.getTimeoutSettings().setPingLow();
			}
			else{
				server.getTimeoutSettings().setPingVeryLow();
			}
		}

		return;
    }
    
    public void destroy() {
        // A null token removes every pending callback, including the self-reposting pingRun,
        // before the looper quits.
        mHandler.removeCallbacksAndMessages(null);
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mHandlerThread.quit();
    }
    
    public List<IServer> getAllServers() { return mCache.getAllServers(); }

    public IServer getServer(String id) {
        return mCache.get(id).getServer();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the server list key leads to a broadcast and a rebuild; other preference changes
        // are ignored.
        if (key.equals("server_list")) {
            notifyServerListChanged();
            updateServerList();
        }
    }
    
    private synchronized void updateServerList() {
        Log.d(TAG, "updating server list");
        
        boolean changed = false;
        
        synchronized(mCacheLock) {
            List<String> serverIdList = PreferencesParser.getServerList(mSharedPrefs);
            
            for (String pref : serverIdList) {
                if (!mCache.contains(pref)) {
                    // parse IP and port number
                    String[] split = pref.split(":");
                    if (split.length != 2) { continue; }

                    int port = 0;
                    try {
                        port = Integer.parseInt(split[1]);
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    IServer server = PreferencesParser.serverConnectionFromPreferences(mSharedPrefs, split[0], port, pref, TlsSocketFactoryHelper.getSocketFactory(getResources()), getApplicationContext());
                    // changed ends up true if any add or the later remove reports that the cache
                    // was altered.
                    changed |= mCache.add(new UnitResolverRunnable(server, this));
                }
            }

            // check cache for servers not in preferences list
            final List<String> serverIdListRef = serverIdList;
            // Selects cached runnables whose id no longer appears in the preference list.
            List<UnitResolverRunnable> cacheObsoleteList = mCache.getAll(new PredicateFilter<UnitResolverRunnable>() {
                @Override
                public boolean checkItem(UnitResolverRunnable item) { return !serverIdListRef.contains(item.getId()); }
            });
            if (!cacheObsoleteList.isEmpty()) {
                changed |= mCache.remove(mCache.listToArray(cacheObsoleteList));
            }
        }
        
        Log.d(TAG, "done updating server list");
        
        // The extra pass is posted only after a real change, once the lock has been released.
        if (changed) {
            // update cache immediately after server preferences changed
            mHandler.post(pingOnce);
        }
    }
    
    private void notifyServerListChanged() {
    	Log.i(TAG, "sending server list changed broadcast");
    	// Sent through the local broadcast manager, so only receivers registered in this app
    	// process get it.
    	Intent intent = new Intent("com.philips.guardian.action.SERVER_LIST_CHANGED");
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
