package com.calteto.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calteto.adapters.NavigationDrawerAdapter;
import com.calteto.billing.BillingHelper;
import com.calteto.billing.Inventory;
import com.calteto.billing.Purchase;
import com.calteto.billing.PurchaseResult;
import com.calteto.fragments.AddStationFragment;
import com.calteto.fragments.ErrorFragment;
import com.calteto.fragments.grouped.GroupsFragment;
import com.calteto.fragments.stations.StationsFragment;
import com.calteto.tasks.StationsLoadTask;
import com.calteto.utils.AdsHelper;
import com.calteto.utils.PreferencesHelper;
import com.calteto.utils.StationNavigator;
import com.calteto.utils.LocaleApplier;

import swmr.dancehall.pro.R;

public class MainActivity extends BaseActivity {

	private boolean languageChanged = false;
	private final BroadcastReceiver languageChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			languageChanged = true;
		}

	};

	private ListView drawerListView;
	private DrawerLayout drawerLayout;
	private BottomNavigationView bottomNavigation;
	private View loadingProgressBar;
	private NavigationDrawerAdapter drawerAdapter;
	private BillingHelper bHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LocaleApplier.apply(this);
		setContentView(R.layout.activity_main);

		// find views by ID
		loadingProgressBar = findViewById(R.id.activity_main_loading_progressBar);

		bottomNavigation = findViewById(R.id.activity_main_bottom_navigation_view);
		bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationItemSelectedListener());

		drawerLayout = findViewById(R.id.activity_main_drawer_layout);
		drawerListView = findViewById(R.id.activity_main_navigation_drawer_listView);

		// add drawer adapter
		drawerAdapter = new NavigationDrawerAdapter(this);
		drawerListView.setAdapter(drawerAdapter);

		// add item click listener
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The drawer list's row 0 is offset out, so drawer row 1 maps to case 0 (remove
				// ads) and row 9 to case 8 (exit); any other position falls through every case and
				// does nothing.
				switch (position - 1) {

					case 0:

						if (AdsHelper.areAdsEnabled()) {

							// start the purchase only when billing is set up
							if (bHelper != null && bHelper.isSetupDone()) {

								try {

									// The request code 111 comes back through onActivityResult,
									// where bHelper.handleActivityResult must see it first.
									bHelper.launchPurchaseFlow(MainActivity.this, "remove_ads_new", 111, new BillingHelper.PurchaseListener() {

										@Override
										public void onPurchaseFinished(PurchaseResult result, Purchase info) {

											// check result
											if (!result.isFailure()) {

												// destroy ads
												AdsHelper.removeAds();
												Toast.makeText(MainActivity.this, R.string.ads_successfully_removed, Toast.LENGTH_SHORT).show();

												// recreate activity
												recreate();

											}

										}

									}, "");

								} catch (BillingHelper.BillingException e) {
									e.printStackTrace();
								}

							} else {

								// inform the user about the error

								Toast.makeText(MainActivity.this, R.string.problem_connecting_to_google_play_store, Toast.LENGTH_SHORT).show();

							}

						} else {

							Toast.makeText(MainActivity.this, R.string.ads_already_removed, Toast.LENGTH_SHORT).show();

						}

						break;

					case 1: {

						// open sleep timer activity
						Intent i = new Intent(MainActivity.this, SleepTimerActivity.class);
						startActivity(i);

						break;

					}

					case 2: {

						// open settings activity
						Intent i = new Intent(MainActivity.this, SettingsActivity.class);
						startActivity(i);

						break;

					}

					case 3: {

						// send feedback
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:"));
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{MainActivity.this.getResources().getString(R.string.developer_email)});
						intent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.this.getPackageName());
						startActivity(intent);

						break;

					}

					case 4:

						// rate app
						try {

							// If no app handles market links, the same page opens in a browser
							// instead.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.this.getPackageName()));
							startActivity(intent);

						} catch (ActivityNotFoundException e) {

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
									+ MainActivity.this.getPackageName()));
							startActivity(intent);

						}

						break;

					case 5: {

						// share app
						String title = MainActivity.this.getResources().getString(R.string.app_name);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, title);

						// craft share message
						String link = "https://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName();
						String localizedBody = MainActivity.this.getResources().getString(R.string.share_body);
						String message = "Check out " + title + "! " + localizedBody + "\n" + link;

						intent.putExtra(Intent.EXTRA_TEXT, message);

						// show share chooser
						startActivity(Intent.createChooser(intent, MainActivity.this.getResources().getString(R.string.share_via)));

						break;

					}

					case 6:

						// show about dialog
						new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth).setTitle(R.string.about)
								.setMessage(R.string.about_body).setPositiveButton(android.R.string.ok, null).create().show();

						break;

					case 7: {

						// more apps
						String devName = MainActivity.this.getResources().getString(R.string.developer_name);

						try {

							// first attempt to open play store
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + devName));
							startActivity(intent);

						} catch (ActivityNotFoundException e) {

							// open in web browser
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + devName));
							startActivity(intent);

						}

						break;

					}

					case 8:

						// exit
						new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth).setTitle(R.string.exit)
								.setMessage(R.string.exit_alert_body).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								MainActivity.this.closeWithAd(false);

							}

						}).setNegativeButton(android.R.string.cancel, null).show();

						break;

				}

			}

		});

		// Stations may already be cached from an earlier instance, so the bottom bar and a
		// fragment are shown immediately instead of reloading.
		if (StationNavigator.getStations() != null && !StationNavigator.getStations().isEmpty()) {

			bottomNavigation.setVisibility(View.VISIBLE);

			// handle fresh start vs restoring from previous state
			if (savedInstanceState != null) {

				// A missing key reads as 0, which matches no menu id, so nothing is shown when the
				// bundle lacks the saved selection.
				switch (savedInstanceState.getInt("selected_item_id")) {

					case R.id.action_add:
						// findFragmentByTag can return null here if that fragment was never added;
						// showFragment then applies zero colors and the transaction failure is
						// only logged.
						showFragment(getSupportFragmentManager().findFragmentByTag("add_fragment"));
						break;

					case R.id.action_groups:
						showFragment(getSupportFragmentManager().findFragmentByTag("groups_fragment"));
						break;

					case R.id.action_stations:
						showFragment(getSupportFragmentManager().findFragmentByTag("stations_fragment"));
						break;

				}

			} else {

				// fresh start, show stations fragment
				showFragment(new StationsFragment());

			}

		} else {

			// load stations
			loadStations();

		}

		// register receiver for listening after language changes
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("language_changed");
		registerReceiver(languageChangedReceiver, intentFilter);

		// initialize the billing helper
		String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		bHelper = new BillingHelper(this, publicKey);
		bHelper.startSetup(new BillingHelper.InitListener() {

			@Override
			public void onSetupFinished(PurchaseResult result) {

				if (result.isSuccess()) {

					// load and apply inventory
					try {

						// query inventory
						bHelper.queryInventory(new BillingHelper.InventoryListener() {

							@Override
							public void onInventoryLoaded(PurchaseResult result, Inventory inventory) {

								// Ads are enabled only when the query failed or the remove-ads
								// item is not owned, so a failed query never hides ads from a
								// non-buyer.
								if (result.isFailure() || !inventory.hasPurchase("remove_ads_new")) {

									AdsHelper.enableAds();
									loadAds();

								}

							}

						});

					} catch (BillingHelper.BillingException e) {

						// If the query throws, ads are neither enabled nor loaded, so the screen
						// stays ad-free for this run.
						e.printStackTrace();

					}

				} else {

					// Setup failure is treated like "not purchased": ads are enabled and loaded.
					AdsHelper.enableAds();
					loadAds();

				}

			}

		});

		// ask for ads consent if it has not been given yet
		if (!PreferencesHelper.isConsentGiven(this)) {

			AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
					.setTitle(R.string.ads_consent_title)
					.setMessage(Html.fromHtml(getResources().getString(R.string.ads_consent_message)))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							PreferencesHelper.setConsentGiven(MainActivity.this);

						}

					}).setCancelable(false).create();

			dialog.show();
			// The message view exists only after show(), so links in the consent text are made
			// clickable after the dialog is displayed.
			TextView tv = dialog.findViewById(android.R.id.message);
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		}

	}

	private void loadAds() {

		if (AdsHelper.areAdsEnabled()) {

			AdView adView = findViewById(R.id.adView);
			adView.setVisibility(View.VISIBLE);

			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(getResources().getString(R.string.test_device_1))
					.addTestDevice(getResources().getString(R.string.test_device_2))
					.build();

			adView.loadAd(adRequest);

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// save selected menu item to restore when restoring
		outState.putInt("selected_item_id", bottomNavigation.getSelectedItemId());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// check if billing helper already handled the result
		if (!bHelper.handleActivityResult(requestCode, resultCode, data)) {

			// handle request codes
			if (requestCode == 1) {

				if (resultCode == RESULT_OK) {

					bottomNavigation.setSelectedItemId(R.id.action_stations);
					showFragment(new StationsFragment());

				}

			}

		}

	}

	@Override
	protected void onStart() {

		// if language changed, restart activity
		if (languageChanged) {

			// The flag is cleared before restarting so the new instance does not restart again in
			// turn.
			languageChanged = false;
			// The receiver only sets a flag; the restart happens here so it occurs when the
			// activity becomes visible again rather than in the background.
			finish();
			startActivity(getIntent());

		}

		super.onStart();

	}

	@Override
	protected void onDestroy() {

		try {

			// Unregistering can throw if the receiver is not registered; that is logged and
			// teardown continues.
			unregisterReceiver(languageChangedReceiver);

		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		// destroy billing helper
		if (bHelper != null) {

			try {

				bHelper.dispose();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Nulling the helper makes the remove-ads click fall into the "cannot connect" branch
			// if it ever runs after destroy.
			bHelper = null;

		}

		super.onDestroy();

	}

	@Override
	public void onAttachFragment(Fragment fragment) {

		super.onAttachFragment(fragment);

		// try to get a listener from attached fragments
		if (fragment instanceof AddStationFragment) {

			// set listener
			((AddStationFragment) fragment).setListener(new AddStationFragment.OnStationAddedListener() {

				@Override
				public void onStationAdded() {

					// on new station added
					bottomNavigation.setSelectedItemId(R.id.action_stations);

					// show stations fragment and scroll to its sub-fragment that shows added stations
					StationsFragment stations = new StationsFragment();
					Bundle args = new Bundle();
					// Index 3 selects the page of StationsFragment that lists added stations.
					args.putInt("selected_page_index", 3); // show stations fragment with page 3 selected
					stations.setArguments(args);
					showFragment(stations);

				}

			});

		}

	}

	/**
	 * Replace the current fragment.
	 *
	 * @param fragment fragment to show
	 */
	private void showFragment(Fragment fragment) {

		// Fragments other than the three known types get an empty tag and colors of 0, so they
		// cannot later be found by tag.
		String tag = "";
		int selectedColor, selectedDarkColor;

		// apply main colors based on which fragment is going to be displayed
		if (fragment instanceof StationsFragment) {

			// get colors
			selectedColor = getResources().getColor(R.color.colorPrimary);
			selectedDarkColor = getResources().getColor(R.color.colorPrimaryDark);
			tag = "stations_fragment";

		} else if (fragment instanceof GroupsFragment) {

			// get colors
			selectedColor = getResources().getColor(R.color.colorPrimaryGroups);
			selectedDarkColor = getResources().getColor(R.color.colorPrimaryDarkGroups);
			tag = "groups_fragment";

		} else if (fragment instanceof AddStationFragment) {

			// get colors
			selectedColor = getResources().getColor(R.color.colorPrimaryAddStation);
			selectedDarkColor = getResources().getColor(R.color.colorPrimaryDarkAddStation);
			tag = "add_fragment";

		} else {
			// A color of 0 is fully transparent, so the checked tab and drawer background become
			// invisible for unknown fragments.
			selectedColor = selectedDarkColor = 0;
		}

		// show wanted fragment
		try {

			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			t.replace(R.id.activity_main_fragment_container, fragment, tag);
			t.commitAllowingStateLoss();

		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		// apply colors

		// navigation
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_checked},
				new int[]{-android.R.attr.state_checked},
		};

		int[] colors = new int[]{
				selectedColor,
				Color.DKGRAY
		};

		ColorStateList navigationViewColors = new ColorStateList(states, colors);

		bottomNavigation.setItemTextColor(navigationViewColors);
		bottomNavigation.setItemIconTintList(navigationViewColors);

		// drawer
		drawerAdapter.setColors(selectedColor, selectedDarkColor);
		drawerListView.setBackgroundColor(selectedColor);

	}

	/**
	 * Load stations and show suitable fragments based on success or failure.
	 */
	private void loadStations() {

		// This guard makes a second call a no-op while stations are present; resetStations clears
		// the cache first so it always reloads.
		if (StationNavigator.getStations() == null || StationNavigator.getStations().isEmpty()) {

			// show loading progress bar
			loadingProgressBar.setVisibility(View.VISIBLE);

			// load stations, if loading failed show an error fragment, otherwise show stations fragment
			StationsLoadTask loadTask = new StationsLoadTask(new StationsLoadTask.OnLoadFinishedListener() {

				@Override
				public void onLoadFinished() {

					// dismiss progress bar
					loadingProgressBar.setVisibility(View.INVISIBLE);

					// show suitable fragments
					if (StationNavigator.getStations() != null && !StationNavigator.getStations().isEmpty()) {

						// show bottom navigation bar
						bottomNavigation.setVisibility(View.VISIBLE);

						// show stations fragment
						showFragment(new StationsFragment());

					} else {

						// show error fragment
						try {

							Fragment errorFragment = new ErrorFragment();
							FragmentTransaction t = getSupportFragmentManager().beginTransaction();
							// The error fragment is added rather than replacing, so
							// retryLoadStations must remove it by its "error_fragment" tag.
							t.add(R.id.activity_main_fragment_container, errorFragment, "error_fragment");
							t.commitAllowingStateLoss();

						} catch (Exception e) {
							Crashlytics.logException(e);
						}

					}

				}

			});

			loadTask.execute();

		}

	}

	/**
	 * Setup the provided action bar with the included drawer toggle.
	 *
	 * @param toolbar toolbar to attach the drawer toggle to
	 */
	public void setupDrawerToggle(Toolbar toolbar) {

		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
		drawerLayout.addDrawerListener(toggle);
		toggle.syncState();

	}

	/**
	 * Replace the current stations fragment with a new one.
	 */
	public void resetStations() {

		// remove stations fragment
		Fragment f = getSupportFragmentManager().findFragmentByTag("stations_fragment");
		// If no stations fragment was ever added, f is null when passed to the removal.
		getSupportFragmentManager().beginTransaction().remove(f).commit();

		// hide bottom navigation bar
		bottomNavigation.setVisibility(View.GONE);

		// clear stations navigator's cache
		StationNavigator.clearCache();

		// load stations, if loading failed show an error fragment, otherwise show stations fragment
		loadStations();

	}

	/**
	 * Remove current error fragments and then try to load stations again.
	 */
	public void retryLoadStations() {

		Fragment f = getSupportFragmentManager().findFragmentByTag("error_fragment");
		// Removes the error fragment before reloading so a second failure does not stack another
		// one on top.
		getSupportFragmentManager().beginTransaction().remove(f).commit();
		loadStations();

	}

	private class BottomNavigationItemSelectedListener implements BottomNavigationView.OnNavigationItemSelectedListener {

		@Override
		public boolean onNavigationItemSelected(MenuItem item) {

			boolean result = false;

			// respond to item click only when it is not already selected
			if (!item.isChecked()) {

				result = true;

				// according to which menu item is selected, show suitable fragment
				Fragment target = null;

				// get target fragment
				switch (item.getItemId()) {

					case R.id.action_stations:
						target = new StationsFragment();
						break;

					case R.id.action_groups:
						target = new GroupsFragment();
						break;

					case R.id.action_add:
						target = new AddStationFragment();
						break;

				}

				// show target fragment
				if (target != null) {
					showFragment(target);
				}

			}

			// Returning true lets the bottom bar mark the item as selected; false keeps the
			// previous state.
			return result;

		}

	}

}
