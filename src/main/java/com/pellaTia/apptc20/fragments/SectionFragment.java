/*
 * Provides a base list screen for app sections. It inflates a layout holding a pull-to-refresh
 * wrapper and a tab strip, and colours the refresh spinner from per-event colours kept in shared
 * preferences. A pull-to-refresh is passed to a ForwardRefreshListener when one is set; otherwise
 * the spinner is simply stopped. Subclasses use the protected helpers to build, colour, show and
 * select tabs once the view exists, and share a parsed XML source through domParser. The host
 * activity must implement OnRowSelectedListener: onAttach checks this and stores it in mCallback,
 * which subclasses use to open detail fragments.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

public abstract class SectionFragment extends ListFragment {

	/**
	 * Host activity, cast in onAttach; subclasses call it to push a new fragment when a row is
	 * chosen.
	 */
	protected OnRowSelectedListener mCallback;
	private String titoloActionBar;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    private TabLayout tabLayout;
    protected WauXMLDomParser domParser;
    private TabLayout.OnTabSelectedListener tabListener;
    /**
     * Package-private; when set, refreshContent hands each swipe to it instead of stopping the
     * spinner itself.
     */
    ForwardRefreshListener forwardRefreshListener;
    private Activity activity;


    /**
     * Receives the refresh layout so the implementer can call setRefreshing(false) when its own
     * reload is done.
     */
    public interface ForwardRefreshListener {
        public void onForwardRefresh(SwipeRefreshLayout swipeLayout);
    }

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Rethrows with a message naming the context, so a host without the interface fails at
		// attach time instead of at the first row click.
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

    public void setForwardRefreshListener(ForwardRefreshListener forwardRefreshListener) {
        this.forwardRefreshListener = forwardRefreshListener;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
        // Cached here because createTabs needs a Context to build the tab TextViews.
        activity =getActivity();
        super.onCreate(savedInstanceState);
	}

	public void setTitoloActionBar(String titoloActionBar) {
		this.titoloActionBar = titoloActionBar;
	}

	public String getTitoloActionBar() {
		return titoloActionBar;
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sectionlist_layout, null);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);

        SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // An event id of "appMULTI" becomes "0". Example: with id "12" the lookup is
        // "com.pellaTia.apptc20.SFONDO12", then the SFONDOappMULTI key, then the platform light
        // background colour.
        if ("appMULTI".equals(idEvento)) idEvento = "0";

        int sfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
        int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

        mSwipeRefreshLayout.setColorSchemeColors(sfondo, verdone);

        // Swipe is off unless a subclass overrides getRefreshingEnabled, which is read only here.
        mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
        Log.d("SECTION_FRAGMENT", "settato swipe");
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
                Log.d("SECTION_FRAGMENT", "on refresh");
            }
        });

        return v;
    }

    /**
     * The listener is always stored for selectTabAt, but it is attached to the strip only if
     * onCreateView has already found it.
     */
    protected void setTabListener(TabLayout.OnTabSelectedListener listener){
        this.tabListener=listener;
        if(tabLayout!=null)
            tabLayout.addOnTabSelectedListener(tabListener);
    }

    /**
     * This helper and the next three dereference tabLayout directly, so they need onCreateView to
     * have run first.
     */
    protected void setBackGroundTabsColor(int color) {
            tabLayout.setBackgroundColor(color);
    }

    protected void setIndicatorTabsColor(int color) {
        // The indicator colour is applied only on API 23 and above; older devices keep the default
        // indicator.
        if (Build.VERSION.SDK_INT >= 23){
            tabLayout.setSelectedTabIndicatorColor(color);
        }
    }

    protected void setTabVisible(boolean visible){
        if (visible){
            tabLayout.setVisibility(View.VISIBLE);
        }else{
            tabLayout.setVisibility(View.GONE);
        }
    }

    protected void removeAllTabs(){
        tabLayout.removeAllTabs();
    }

    protected TabLayout getTabLayout(){
        return tabLayout;
    }

    /**
     * Tabs are added only while the strip is empty, so repeated calls do not duplicate them. Each
     * tab gets a centred custom TextView in the given colours, and any HTML in a title is reduced
     * to plain text.
     */
    protected void createTabs(String[] titoli, int textColor, int backGroundColor){
        if (tabLayout==null)
            tabLayout = (TabLayout) getView().findViewById(R.id.tabs);

        if (tabLayout!=null && tabLayout.getTabCount()==0){
            tabLayout.setBackgroundColor(backGroundColor);

            for(String s : titoli){
                TextView nuovoTab = new TextView(activity);
                nuovoTab.setTextColor(textColor);
                nuovoTab.setBackgroundColor(backGroundColor);
                nuovoTab.setGravity(Gravity.CENTER);
                TabLayout.Tab newTab = tabLayout.newTab();
                newTab.setCustomView(nuovoTab);
                nuovoTab.setText(Html.fromHtml(s).toString());
                tabLayout.addTab(newTab.setText(Html.fromHtml(s).toString()));
            }
        }

    }

    /**
     * Posted to the strip so that selection happens after pending layout. The stored listener is
     * also called directly, so the subclass reacts even when the tab was already selected, a case
     * TabLayout reports as a reselection.
     */
    protected void selectTabAt(final int index){
        if (tabLayout!=null) {
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.getTabAt(index).select();
                    tabListener.onTabSelected(getTabLayout().getTabAt(index));

                }
            });
        }
    }

	protected boolean getRefreshingEnabled(){
	    return false;
    }

    /**
     * Without a forwarder the spinner is stopped at once so it does not keep spinning.
     */
    protected void refreshContent(){
        if(forwardRefreshListener!=null){
            forwardRefreshListener.onForwardRefresh(mSwipeRefreshLayout);
        } else
            mSwipeRefreshLayout.setRefreshing(false);

    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		 // Marks the tapped row so the list_selector drawable shows it; single-choice mode is set
		 // in onViewCreated.
		 v.setSelected(true);		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setSelector(getResources().getDrawable(R.drawable.list_selector));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Log.i("SECTION_FRAGMENT", "onViewCreated");
	}

	@Override
	public void onResume() {
		// The title may hold HTML. Setting it on every resume restores it when the user comes back
		// to this fragment.
		if (titoloActionBar != null)
			getActivity().getActionBar().setTitle(Html.fromHtml(titoloActionBar));
		super.onResume();
	}

	public WauXMLDomParser getDomParser(){
		return domParser;
	}

    public void setDomParser(WauXMLDomParser domParser){
        this.domParser=domParser;
    }

    public TabLayout.Tab getTab(int index){
        return tabLayout.getTabAt(index);

    }

}
