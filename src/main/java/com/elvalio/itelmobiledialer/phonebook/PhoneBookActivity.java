/*
 * Hosts the contacts screen: a toolbar, a two-tab strip and a ViewPager holding one
 * ContactsFragment for all contacts and one for favorites. Tabs and pages are added in the same
 * order, so a tab index and a page index refer to the same list, and each side's listener moves
 * the other to match. Back presses are handed to the parent RootActivity instead of closing this
 * screen.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import pager.FragmentTabAdapter;

public class PhoneBookActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
		TabLayout.OnTabSelectedListener {

	ViewPager viewPager;
	TabLayout tabLayout;
	TabLayout.Tab favoriteTab, allTab;
	FragmentTabAdapter pagerAdapter;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateChecker.applyStatusBarStyle(this);
		setContentView(R.layout.phonebook_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(getString(R.string.contacts));
		}

		tabLayout = findViewById(R.id.tabLayout);
		allTab = tabLayout.newTab();
		// Both tabs share the badge layout; the label is set below and the badge is hidden, since
		// nothing here fills in a count.
		allTab.setCustomView(R.layout.badge_tab_layout);
		favoriteTab = tabLayout.newTab();
		favoriteTab.setCustomView(R.layout.badge_tab_layout);
		tabLayout.addTab(allTab);
		tabLayout.addTab(favoriteTab);
		((TextView)allTab.getCustomView().findViewById(R.id.tvTabLabel)).setText(getString(R.string.all));
		((TextView)favoriteTab.getCustomView().findViewById(R.id.tvTabLabel)).setText(getString(R.string.favourites));
		View badgeView = allTab.getCustomView().findViewById(R.id.tvTabBadge);
		badgeView.setVisibility(View.GONE);
		badgeView = favoriteTab.getCustomView().findViewById(R.id.tvTabBadge);
		badgeView.setVisibility(View.GONE);
		// Clearing first leaves this activity as the only tab listener, so each tab selection is
		// handled once.
		tabLayout.clearOnTabSelectedListeners();
		tabLayout.addOnTabSelectedListener(this);


		viewPager= findViewById(R.id.viewPager);

		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
		ContactsFragment allContacts = new ContactsFragment();
		// contactType must be set before the fragment creates its loader, since onCreateLoader reads it then.
		allContacts.contactType = ContactsFragment.ContactType.all;
		// Added first so it sits at index 0, matching allTab; the favorites fragment follows at
		// index 1, matching favoriteTab.
		pagerAdapter.addFragment(allContacts);
		ContactsFragment favoriteContacts = new ContactsFragment();
		favoriteContacts.contactType = ContactsFragment.ContactType.favorite;
		pagerAdapter.addFragment(favoriteContacts);
		// Cleared for the same reason as the tab listeners, before this activity registers itself.
		viewPager.clearOnPageChangeListeners();
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);
	}

	@Override
	public final void onTabSelected(TabLayout.Tab tab) {
		// Selecting a tab moves the pager to the same index, and onPageSelected below does the reverse, keeping
		// the two in step.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageSelected(int position) {
		// Selecting the tab calls onTabSelected, which sets the pager to the position it already
		// has.
		tabLayout.getTabAt(position).select();
	}

	@Override
	public final void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public final void onTabReselected(TabLayout.Tab tab) {
	}

	/**
	 * Hands back navigation to the parent activity, which must be a RootActivity, instead of the
	 * default back behavior.
	 */
	@Override
	public final void onBackPressed() {
		((RootActivity) getParent()).selectDefaultTab();
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}
}
