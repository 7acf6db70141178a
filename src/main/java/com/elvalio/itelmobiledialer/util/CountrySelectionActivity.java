/*
 * Shows a searchable list of countries with their dialing codes and returns the tapped one to the
 * caller. onCreate copies CountryTable.countries into allCountries and shownCountries. It also
 * maps each initial letter to its first list position and hands that map and the list view to an
 * IndexFragment in the side holder. The search listener refills shownCountries by case-insensitive
 * name match, swaps in a new adapter, and hides the side index while a filter is active. A tap
 * puts the chosen Country under KEY_COUNTRY and finishes with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CountrySelectionActivity extends BaseActivity {
	private ListView countryList;
	private String[] countryNames;
	private CountryAdapter adapter;
	/**
	 * allCountries stays the full list, while shownCountries holds what the list currently
	 * displays and is what taps index into.
	 */
	ArrayList<Country> allCountries, shownCountries;
	SearchView searchView;

	/**
	 * Maps an upper-case first letter to the position of the first country with that letter; this
	 * is only right when countries sharing an initial are adjacent.
	 */
	HashMap sectionIndex = new HashMap();
	IndexFragment sectionIndexer = null;
	FrameLayout indexHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_selection);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.pick_a_country));
			actionBar.show();
		}
		
		allCountries = new ArrayList<>(CountryTable.countries);
		shownCountries = new ArrayList<>(allCountries);

		countryList = (ListView) findViewById(R.id.country_list);

		// The default adapter over CountryTable.countries is only created when the country_names
		// extra is absent or empty.
		countryNames = getIntent().getStringArrayExtra("country_names");

		if (countryNames == null || countryNames.length == 0) {
			adapter = new CountryAdapter(this, CountryTable.countries);
		}

		countryList.setAdapter(adapter);
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Intent intent = new Intent();
				// position is read from shownCountries, so it must match the list the current
				// adapter shows.
				intent.putExtra("KEY_COUNTRY", shownCountries.get(position));

				setResult(RESULT_OK, intent);
				finish();
			}
		});

		indexHolder = (FrameLayout) findViewById(R.id.flIndexHolder);
		// first list position of each initial letter, used by the side index
		for (int i = 0; i < allCountries.size(); i++) {
			String index = allCountries.get(i).name.substring(0, 1).toUpperCase();

			// For example, the names Albania, Algeria and Bahamas give A→0 and B→2, since Algeria
			// repeats the previous initial and adds no entry.
			if (i == 0)
				sectionIndex.put(index, 0);
			else if (!index.equals(allCountries.get(i - 1).name.toUpperCase().substring(0, 1))) {
				sectionIndex.put(index, i);
			}
		}
		sectionIndexer = new IndexFragment();
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.flIndexHolder, sectionIndexer);
		transaction.commit();

		if (sectionIndexer != null) {
			indexHolder.setVisibility(View.VISIBLE);
			// commit only schedules the add, so these fields are filled in before the fragment
			// runs its own lifecycle.
			sectionIndexer.listView = countryList;
			sectionIndexer.indexMap = sectionIndex;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.country_selection_menu, menu);
		final MenuItem searchItem = menu.findItem(R.id.app_bar_search);
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		// Without the menu item no query listener is installed, and the list stays unfiltered.
		searchView = (searchItem != null) ? (SearchView) searchItem.getActionView() : null;
		if (searchView != null) {

			ImageView searchIcon = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_button);
			if (searchIcon != null) {
				searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_search_dark));
			}

			final EditText medtSearch = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
			if (medtSearch != null) {
				medtSearch.setTextColor(ContextCompat.getColor(this, R.color.thatAshBackground));
				medtSearch.setHintTextColor(ContextCompat.getColor(this, R.color.thatAshBackground));
			}

			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(true);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Non-empty text keeps names containing it in any case; for example, "an"
					// keeps a name like "Japan". The index is hidden because its positions refer
					// to the full list.
					if (!TextUtils.isEmpty(newText)) {
						shownCountries.clear();
						for (Country country : allCountries) {
							if (country.name.toLowerCase().contains(newText.toLowerCase()))
								shownCountries.add(country);
						}
						indexHolder.setVisibility(View.GONE);
					} else {
						// A fresh copy is needed so that a later clear() empties the copy and not
						// allCountries.
						shownCountries = new ArrayList<>(allCountries);
						indexHolder.setVisibility(View.VISIBLE);
					}
					// A new adapter is built instead of notifying the old one, since
					// shownCountries may now be a different list object.
					adapter = new CountryAdapter(CountrySelectionActivity.this, shownCountries);
					countryList.setAdapter(adapter);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning false leaves submit to the SearchView's default handling;
					// filtering already happens on each text change.
					return false;
				}
			});
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The up arrow closes the screen without setResult, so the caller gets the default
		// cancelled result.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The resource id is 0 because getView inflates the row layout itself; the context must be an
	 * Activity for the inflater cast.
	 */
	private final class CountryAdapter extends ArrayAdapter<Country> {
		LayoutInflater inflater;

		public CountryAdapter(Context context, ArrayList<Country> countries) {
			super(context, 0, countries);
			inflater = ((Activity) context).getLayoutInflater();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final CountryRowHolder holder;

			// Recycled rows reuse the holder kept in the view tag, which avoids repeating the
			// findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.country_list_row_layout, parent, false);
				holder = new CountryRowHolder();
				holder.label = (TextView) convertView.findViewById(R.id.country_name_textview);
				holder.flag = (ImageView) convertView.findViewById(R.id.country_flag_imageview);

				convertView.setTag(holder);
			} else {
				holder = (CountryRowHolder) convertView.getTag();
			}
			final Country country = getItem(position);
			final Drawable flag = CountrySelectionActivity.this.getResources().getDrawable(country.drawableId);

			holder.flag.setImageDrawable(flag);
			holder.flag.setVisibility(View.GONE);
			// Row text is the name followed by the dialing code, e.g. a dialingCode of 44 gives
			// "Name (+44)".
			holder.label.setText(country.name + " (+" + country.dialingCode + ")");

			return convertView;
		}
	}

	private static final class CountryRowHolder {
		public ImageView flag;
		public TextView label;
	}
}
