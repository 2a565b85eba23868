/*
 * Hosts several SectionFragment pages in a ViewPager with a sliding tab strip. Subclasses supply
 * the pages through getTabs and react to selection in selezionataTab. They call createTab once the
 * view exists; it builds the pager adapter, the tabs and their colours. onPause saves the selected
 * position into tabSelected, and createTab reselects it at its end. The class declares
 * ForwardRefreshListener, so concrete subclasses supply onForwardRefresh for their pages'
 * refreshes.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;

public abstract class SectionTabbarFragment extends Fragment implements SectionFragment.ForwardRefreshListener {
	public static final String TABS = "TABS";
	/**
	 * Index reselected at the end of createTab; it is 0 on the first build and refreshed in
	 * onPause.
	 */
	protected int tabSelected = 0;
    protected WauXMLDomParser domParser;
    private ArrayList<SectionFragment> tabs;
    private SharedPreferences prefs;
    private String idEvento;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.section_tabbar_layout, null);
		return v;
	}

	protected abstract void selezionataTab(Integer numero);

	/**
	 * Needs getView() to be non-null, so it must be called from onViewCreated or later.
	 */
	protected void createTab(){
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

        tabs = getTabs();
		View mView = getView();
		// Get the ViewPager and set it's PagerAdapter so that it can display items
		ViewPager viewPager = (ViewPager) mView.findViewById(R.id.viewpager);
        // The previous adapter is detached first. The new one uses the child fragment manager, so
        // the pages are nested inside this fragment.
        viewPager.setAdapter(null);
		viewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager(), getActivity(), tabs));

        viewPager.invalidate();
        viewPager.getAdapter().notifyDataSetChanged();

        TabLayout tabLayout = (TabLayout) mView.findViewById(R.id.sliding_tabs);

        // These tabs carry the page titles, but setupWithViewPager below repopulates the strip
        // from the adapter's getPageTitle, which returns the same getTitoloActionBar values.
        for (SectionFragment s : tabs) {
            TabLayout.Tab t1 = tabLayout.newTab();
            t1.setText(s.getTitoloActionBar());
            tabLayout.addTab(t1);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the tab position reaches the subclass.
                selezionataTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tabLayout.setupWithViewPager(viewPager);
        // This uses the same key and fallback chain as SectionFragment, but here idEvento is not
        // mapped from "appMULTI" to "0".
        int sfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
        int colorStatus = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
        int color = 0;
        if (Build.VERSION.SDK_INT>=23)
            color=getResources().getColor(R.color.grigione, null);
        else
            color=getResources().getColor(R.color.grigione);


        // If isBright judges the main colour bright, the background colour is used for the
        // indicator and the selected text; otherwise the main colour is. Unselected text is always
        // grigione.
        if (SessioneDettaglioAdapter.isBright(colorStatus)){
            tabLayout.setSelectedTabIndicatorColor(sfondo);
            tabLayout.setTabTextColors(color, sfondo);
        }else{
            tabLayout.setSelectedTabIndicatorColor(colorStatus);
            tabLayout.setTabTextColors(color, colorStatus);
        }

        // Throws if tabSelected is beyond the new tab count, for example when getTabs returns
        // fewer pages than before.
        tabLayout.getTabAt(tabSelected).select();


	}

    protected abstract ArrayList<SectionFragment> getTabs();

    /**
     * Returns null while there is no view.
     */
    public TabLayout.Tab getSelectedTab(){
        if (getView()!=null) {
            TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.sliding_tabs);
            return tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        }else
            return null;
    }

    public TabLayout.Tab getTabAt(int index){
        if (getView()!=null) {
            TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.sliding_tabs);
            return tabLayout.getTabAt(index);
        }else
            return null;
    }

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved so the next createTab reselects the same page; getView() must still be non-null
		// here.
		tabSelected = ((TabLayout) getView().findViewById(R.id.sliding_tabs)).getSelectedTabPosition();
	}

    /**
     * getItemPosition returns POSITION_NONE, so notifyDataSetChanged makes the pager recreate
     * every page instead of keeping them. getItem returns the prebuilt fragment instances from the
     * list rather than new ones.
     */
    private class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<SectionFragment> tabs = new ArrayList<SectionFragment>();
        private Context context;

        public SampleFragmentPagerAdapter(FragmentManager fm, Activity activity, ArrayList<SectionFragment> tabs) {
            super(fm);
            this.context = activity;
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitoloActionBar();
        }

    }
}
