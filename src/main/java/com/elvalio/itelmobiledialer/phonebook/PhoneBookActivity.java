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

public class PhoneBookActivity extends BaseActivity implements ViewPager.h_2,
		TabLayout.b_2 {

	ViewPager viewPager;
	TabLayout tabLayout;
	TabLayout.e_2 favoriteTab, allTab;
	FragmentTabAdapter pagerAdapter;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateChecker.applyStatusBarStyle(this);
		setContentView(R.layout.phonebook_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		I(toolbar);

		// The action bar may be absent under some themes, hence the null check.
		ActionBar ab = H();
		if (ab != null) {
			ab.n();
			ab.q(getString(R.string.contacts));
		}

		tabLayout = findViewById(R.id.tabLayout);
		allTab = tabLayout.q();
		allTab.m(R.layout.badge_tab_layout);
		favoriteTab = tabLayout.q();
		favoriteTab.m(R.layout.badge_tab_layout);
		tabLayout.h(allTab);
		tabLayout.h(favoriteTab);
		((TextView)allTab.e().findViewById(R.id.tvTabLabel)).setText(getString(R.string.all));
		((TextView)favoriteTab.e().findViewById(R.id.tvTabLabel)).setText(getString(R.string.favourites));
		// Tab badges are hidden at start; both tabs use the same layout, so each lookup is made in
		// its own tab's view.
		View badgeView = allTab.e().findViewById(R.id.tvTabBadge);
		badgeView.setVisibility(View.GONE);
		badgeView = favoriteTab.e().findViewById(R.id.tvTabBadge);
		badgeView.setVisibility(View.GONE);
		tabLayout.m();
		tabLayout.g(this);


		viewPager= findViewById(R.id.viewPager);

		// Adapter order must match tab order: page 0 shows all contacts and page 1 favourites,
		// because tab and page positions are used as each other's indexes.
		pagerAdapter = new FragmentTabAdapter(C());
		ContactsFragment allContacts = new ContactsFragment();
		// contactType must be set before the fragment creates its loader, since o reads it then.
		allContacts.contactType = ContactsFragment.ContactType.all;
		pagerAdapter.addFragment(allContacts);
		ContactsFragment favoriteContacts = new ContactsFragment();
		favoriteContacts.contactType = ContactsFragment.ContactType.favorite;
		pagerAdapter.addFragment(favoriteContacts);
		viewPager.F();
		viewPager.A(pagerAdapter);
		viewPager.c(this);
	}

	@Override
	public final void s(TabLayout.e_2 tab) {
		// Selecting a tab moves the pager to the same index, and g below does the reverse, keeping
		// the two in step.
		viewPager.C(tab.g());
	}

	@Override
	public final void e(int position) {
	}

	@Override
	public final void g(int position) {
		tabLayout.o(position).k();
	}

	@Override
	public final void c() {
	}

	@Override
	public final void k() {
	}

	/**
	 * Back does not finish this activity; it hands control to the parent RootActivity's default
	 * tab. getParent() must be a RootActivity or the cast fails.
	 */
	@Override
	public final void onBackPressed() {
		((RootActivity) getParent()).selectDefaultTab();
	}

	@Override
	public final void u(float v, int i1) {

	}
}
