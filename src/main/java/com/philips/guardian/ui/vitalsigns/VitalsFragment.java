/*
 * Hosts either a trend (graphic) view or a vital-signs list view and swaps between them through
 * the child FragmentManager. Two enum fields, the view filter and the list details filter, decide
 * which child is attached, what the options menu shows and which child is told it has focus. Both
 * fields are saved as 0/1 ints and decoded again in onCreateView. The two options menu items call
 * toggleView and toggleFrequent, which retitle the items, swap the children and push the new state
 * to them. A local receiver resends the focus state to both children on the patient-changed
 * action; it is registered once a session exists and unregistered in onDestroyView.
 */
package com.philips.guardian.ui.vitalsigns;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.R;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.infoobjects.ParameterListDetailsFilter;
import com.philips.guardian.infoobjects.ParameterViewFilter;
import com.philips.guardian.ui.trend.FocusChangeListener;
import com.philips.guardian.ui.trend.TrendFragment;

/**
 * Parent fragment which hosts the Vitals views (both VitalSigns and Trend) based on 
 * selection
 * 
 */
public class VitalsFragment extends SessionFragment
{
	private static final String TAG = "VitalsFragment";
	/**
	 * Item id for the frequent-toggle menu item, passed to Menu.add in onCreateOptionsMenu.
	 */
	private static final int VITAL_VIEW_ID = -1208211949;

	/**
	 * Aperiodic makes the frequent item offer "add frequent"; None makes it offer "remove
	 * frequent".
	 */
	private ParameterListDetailsFilter mFilter = ParameterListDetailsFilter.Aperiodic;
	/**
	 * Null until set or restored; getParameterViewFilter reads null as GraphicView, but code that
	 * compares this field directly does not.
	 */
	private ParameterViewFilter parameterViewFilter;
	
	/**
	 * The "Toggle View" item kept from onCreateOptionsMenu so toggleView can retitle it later.
	 */
	private MenuItem mVitalSignsMenuItem;
	private MenuItem mVitalSignsFrequentMenuItem;
	
	/**
	 * Set in onCreateView to the trend and list children and cleared in onDestroyView; each focus
	 * update sends true to the child matching the view filter and false to the other.
	 */
	private FocusChangeListener mTrendfocusChangeListener;
	private FocusChangeListener mVitalSignsfocusChangeListener;
    /**
     * Tags given to the children when added, so findFragmentByTag can find them after a restore.
     */
    private static final String TRENDTAG = "TrendFragment";
    private static final String VITALSIGNSTAG = "VitalSignsFragment";
	private VitalSignsFragment mVitalSignsFragment;
	private TrendFragment mTrendFragment;

    /**
     * When the menu becomes visible, the current focus is pushed to both children; with ListView,
     * for example, the trend listener gets false and the list listener true.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            if (mTrendfocusChangeListener != null) {
                mTrendfocusChangeListener.onIsVitalsFocusChanged(
                        ParameterViewFilter.GraphicView == getParameterViewFilter());
            }

            if (mVitalSignsfocusChangeListener != null) {
                mVitalSignsfocusChangeListener.onIsVitalsFocusChanged(
                        ParameterViewFilter.ListView == getParameterViewFilter());
            }
    	}
    }

    private BroadcastReceiver mBroadcastReceiver;
    private void registerBroadcastReceiver() {
        // The receiver reads the raw field, so a null filter sends false to both children.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Null or empty actions are skipped, since switching on a null String would throw.
                if (intent.getAction() != null && !intent.getAction().isEmpty()) {
                    switch (intent.getAction()) {
                        case "com.philips.guardian.action.PATIENT_CHANGED": {
                            if (mTrendfocusChangeListener != null) {
                                mTrendfocusChangeListener.onIsVitalsFocusChanged(
                                        ParameterViewFilter.GraphicView == parameterViewFilter);
                            }

                            if (mVitalSignsfocusChangeListener != null) {
                                mVitalSignsfocusChangeListener.onIsVitalsFocusChanged(
                                        ParameterViewFilter.ListView == parameterViewFilter);
                            }

                            break;
                        }
                    }

                }
            }
        };

        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("com.philips.guardian.action.PATIENT_CHANGED");

        // Registered on the activity's LocalBroadcastManager, so only in-app local broadcasts
        // arrive; unregistering must use the same instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, broadcastFilter);
    }
	
    public void setTrendFocusChangeListener(FocusChangeListener focusListener) {
    	this.mTrendfocusChangeListener = focusListener;
    }
    
    public void setVitalSignsFocusChangeListener(FocusChangeListener focusListener) {
    	this.mVitalSignsfocusChangeListener = focusListener;
    }

    /**
     * Called when the service binds; the receiver is registered here once the superclass has a
     * session.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
    	super.onServiceConnected( className, service);
    	
    	// MUST execute after super & Session mSession are valid.
    	if( getSession() != null )
    	{
    	    registerBroadcastReceiver();
    	}
    }

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu( true);
		View myView = inflater.inflate(R.layout.vitals_fragment, container, false);

        // Child manager, so both children live inside this fragment's vitals_frame.
        fm = getChildFragmentManager();
		if (savedInstanceState != null) {
			// restore state
			int intViewFilter = savedInstanceState.getInt("parameterViewFilter");
			int intFilter = savedInstanceState.getInt("ParameterListDetailsFilter");
			
			// Decodes the ints from onSaveInstanceState: 0 gives GraphicView and Aperiodic, any
			// other value ListView and None; a missing key reads as 0.
			parameterViewFilter = (intViewFilter == 0) ? ParameterViewFilter.GraphicView : ParameterViewFilter.ListView;
			mFilter =  (intFilter == 0) ? ParameterListDetailsFilter.Aperiodic : ParameterListDetailsFilter.None;
			
            // Only the child that was showing is looked up by tag; the other one is created new
            // and not attached.
            if (parameterViewFilter == ParameterViewFilter.GraphicView) {
				/**
				 * Reuse the existing trend fragment, or fall back to
				 * a new one shown in the graphic view.
				 */
				mTrendFragment = (TrendFragment) fm.findFragmentByTag( TRENDTAG);
				// If the tagged trend child did not survive, a new one is added through showTrend.
				if (mTrendFragment == null) {
					mTrendFragment = new TrendFragment();
					parameterViewFilter = ParameterViewFilter.GraphicView;
					showTrend();
				}
				mVitalSignsFragment = new VitalSignsFragment();
			} else {
				mTrendFragment = new TrendFragment();
				mVitalSignsFragment = (VitalSignsFragment) fm.findFragmentByTag( VITALSIGNSTAG);
				// When the list child is not found, a new one is created, but the trend view is
				// shown and the filter becomes GraphicView.
				if (mVitalSignsFragment == null) {
					mVitalSignsFragment = new VitalSignsFragment();
					parameterViewFilter = ParameterViewFilter.GraphicView;
					showTrend();
				}
			}
		} else {
			// Without saved state, a filter set earlier through setParameterViewFilter is kept;
			// only null becomes GraphicView.
			if (parameterViewFilter == null) {
				/**
				 * Default to the graphic view.
				 */
				parameterViewFilter = ParameterViewFilter.GraphicView;
			}

			mTrendFragment = new TrendFragment();
			mVitalSignsFragment = new VitalSignsFragment();
			if (parameterViewFilter == ParameterViewFilter.GraphicView) {
				showTrend();
			} else if (parameterViewFilter == ParameterViewFilter.ListView) {
				showList();
			}
		}
    	
        // MUST execute after super & Session mSession are valid.
    	if( getSession() != null )
    	{
    	    registerBroadcastReceiver();
    	}
        
    	// Wired after the children exist, so later focus updates reach these instances.
    	setTrendFocusChangeListener(mTrendFragment);
    	setVitalSignsFocusChangeListener(mVitalSignsFragment);
		return myView;
	}
	
    /**
     * Assigned in onCreateView; showTrend, showList and onDestroyView use it, so they need
     * onCreateView to have run.
     */
    FragmentManager fm;

    /**
     * Unregister the broadcast receiver
     */
    private void unregisterBroadcastReceiver() {
        // Unregisters the receiver last stored by registerBroadcastReceiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        // Only the child matching the current filter is removed; commitAllowingStateLoss lets the
        // removal proceed even if state has already been saved.
        FragmentTransaction ft = fm.beginTransaction();
        if( parameterViewFilter == ParameterViewFilter.GraphicView ) {
            if (mTrendFragment != null) {
                ft.remove(mTrendFragment).commitAllowingStateLoss();
            }
        }
        else if( parameterViewFilter == ParameterViewFilter.ListView ) {
            if (mVitalSignsFragment != null) {
                ft.remove(mVitalSignsFragment).commitAllowingStateLoss();
            }
        }

        // Cleared so later focus updates are skipped by the null checks in setMenuVisibility and
        // the receiver.
        mTrendfocusChangeListener = null;
        mVitalSignsfocusChangeListener = null;
        unregisterBroadcastReceiver();
        super.onDestroyView();
	}

    public ParameterListDetailsFilter getParameterListDetailsFilter() {
        // Null reads as Aperiodic, the field's starting value.
        return (mFilter == null) ? ParameterListDetailsFilter.Aperiodic : mFilter;
    }

	public ParameterViewFilter getParameterViewFilter() {
		return (parameterViewFilter == null) ? ParameterViewFilter.GraphicView : parameterViewFilter;
	}
	
	/**
	 * Setters only store the value; they neither swap children nor change the menu.
	 */
	public void setParameterViewFilter( ParameterViewFilter filter ) {
		parameterViewFilter = filter;
	}

	public void setParameterListDetailsFilter( ParameterListDetailsFilter filter ) {
		mFilter = filter;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		
		super.onSaveInstanceState( outState);
		
		// GraphicView stores 0 and anything else, null included, 1; Aperiodic stores 0, else 1.
		// ListView with None stores 1 and 1.
		int intViewFilter = (parameterViewFilter == ParameterViewFilter.GraphicView) ? 0 : 1;
		int intFilter = (mFilter == ParameterListDetailsFilter.Aperiodic) ? 0 : 1;
		outState.putInt("parameterViewFilter", intViewFilter );
		outState.putInt("ParameterListDetailsFilter", intFilter );
	}
	
	public void setVitalsGraphicView() {
		showTrend();
	}
	public void setVitalsListView() {
		showList();
	}
	
	/**
	 * Removes the list child and adds the trend child in two separate commits; the view filter is
	 * not changed here, so callers set it.
	 */
	private void showTrend() {
		if(mVitalSignsFragment != null)
			fm.beginTransaction().remove(mVitalSignsFragment).commit();
		if(mTrendFragment != null)
			fm.beginTransaction().add(R.id.vitals_frame, mTrendFragment, TRENDTAG).commit();
	}
	
	/**
	 * Mirror of showTrend: removes the trend child and adds the list child under VITALSIGNSTAG.
	 */
	private void showList() {
		if(mTrendFragment != null)
			fm.beginTransaction().remove(mTrendFragment).commit();
		if(mVitalSignsFragment != null)
			fm.beginTransaction().add(R.id.vitals_frame, mVitalSignsFragment, VITALSIGNSTAG).commit();		
	}

    @Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		// The title "Toggle View" is replaced below from the view filter and stays only when that
		// filter is null.
		MenuItem item = menu.add("Toggle View");
		
		if( mFilter == ParameterListDetailsFilter.Aperiodic )
	     	{
	     		mVitalSignsFrequentMenuItem = menu.add(R.menu.options, VITAL_VIEW_ID, 0, R.string.vitals_add_frequent);
	     		mVitalSignsFrequentMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER);
		}
	     	else if( mFilter == ParameterListDetailsFilter.None )
	     	{
	     		mVitalSignsFrequentMenuItem = menu.add(R.menu.options, VITAL_VIEW_ID, 0, R.string.vitals_remove_frequent);
			mVitalSignsFrequentMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER);
		}
	     	mVitalSignsFrequentMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return toggleFrequent();
			}
		});
        
        // The frequent item is visible only in list view; there the current details filter is also
        // passed to the list child with false.
        if( parameterViewFilter == ParameterViewFilter.GraphicView ) {
        	item.setTitle(R.string.vitals_show_vitalsigns);
        	mVitalSignsFrequentMenuItem.setVisible(false);
        } else if( parameterViewFilter == ParameterViewFilter.ListView ) {
        	item.setTitle(R.string.vitals_show_trend);
        	mVitalSignsFrequentMenuItem.setVisible(true);
        	if( mVitalSignsFragment != null )
        		mVitalSignsFragment.setParameterListDetailsFilter( mFilter, false);
        }
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return toggleView();
			}
		});
					
		super.onCreateOptionsMenu(menu, inflater);
		mVitalSignsMenuItem = item;
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}

	/**
	 * Flips the details filter, with null counted as Aperiodic, retitles the item to match, stores
	 * it and passes it to the list child with true. Aperiodic, for example, becomes None and the
	 * item reads "remove frequent". Returning true consumes the click.
	 */
	public boolean toggleFrequent() {

		ParameterListDetailsFilter flag;
		if(getParameterListDetailsFilter() == ParameterListDetailsFilter.Aperiodic )
		{
			flag = ParameterListDetailsFilter.None;
		}
		else {
			flag = ParameterListDetailsFilter.Aperiodic;
		}

		if( flag == ParameterListDetailsFilter.Aperiodic ) {
			mVitalSignsFrequentMenuItem.setTitle( R.string.vitals_add_frequent);
		}
		else if( flag == ParameterListDetailsFilter.None ) {
			mVitalSignsFrequentMenuItem.setTitle( R.string.vitals_remove_frequent);
		}

		setParameterListDetailsFilter(flag);
		mVitalSignsFragment.setParameterListDetailsFilter( flag, true);
		return true;
	}
	/**
	 * Swaps views and focus. From graphic: the list child is shown, the filter becomes ListView,
	 * the list gains focus and the trend loses it, and the posted runnable resets the details
	 * filter to Aperiodic. The listeners must be set, which holds between onCreateView and
	 * onDestroyView.
	 */
	public boolean toggleView() {
		
		ParameterViewFilter filter = getParameterViewFilter();
		if( filter == ParameterViewFilter.GraphicView ) {
			// runOnUiThread runs at once on the UI thread and otherwise posts, so these menu
			// changes may follow the swap below.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mVitalSignsMenuItem.setTitle(R.string.vitals_show_trend);
					mVitalSignsFrequentMenuItem.setVisible(true);
					
					// force value
					setParameterListDetailsFilter(ParameterListDetailsFilter.Aperiodic);
					mVitalSignsFrequentMenuItem.setTitle( R.string.vitals_add_frequent);
				}
			});
			setVitalsListView();
			setParameterViewFilter(ParameterViewFilter.ListView);
			mVitalSignsfocusChangeListener.onIsVitalsFocusChanged(true);
			mTrendfocusChangeListener.onIsVitalsFocusChanged(false);
		}
		else if( filter == ParameterViewFilter.ListView ) {
			// Back to graphic: mFilter is kept, the frequent item is hidden and the list child
			// gets the current filter with false.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mVitalSignsMenuItem.setTitle(R.string.vitals_show_vitalsigns);
					mVitalSignsFrequentMenuItem.setVisible(false);
					
					// force no promotion
					mVitalSignsFragment.setParameterListDetailsFilter(mFilter, false);
				}
			});
			setVitalsGraphicView();
			setParameterViewFilter(ParameterViewFilter.GraphicView);
			mTrendfocusChangeListener.onIsVitalsFocusChanged(true);
			mVitalSignsfocusChangeListener.onIsVitalsFocusChanged(false);
		}
		
		return true;
	}
}
