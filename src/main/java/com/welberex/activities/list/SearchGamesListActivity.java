/*
 * Lets the user narrow a game list with a category dialog and a sort dialog, then pages the
 * filtered results in as the list scrolls. Both dialogs store the picked item's text in
 * curCategory or curSortType and pass it to Searcher, which edits the tag, sort and filter keys of
 * the shared params map. createRequest then adds the current offset, and runController is given
 * searchGames for the new results. When both picks are at index 0 of their arrays, no request is
 * made and the list is rebuilt from mGames instead. searchGames keeps the shown results across
 * onPause and onResume, so a filtered list is still there when the screen returns.
 */
package com.welberex.activities.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.entity.GameInfo;
import com.welberex.utils.ApplicationParams;
import com.welberex.utils.FlurryAnalyticsHelper;
import com.welberex.utils.GameDatabaseUtil;
import com.welberex.utils.InstalledGameSaver;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchGamesListActivity extends BaseGameListActivity {

	private static final String TAG = "SEARCH_GAMES_LIST_ACTIVITY";

	/**
	 * Visible text of the picked category and sort item; index 0 of each array means no filter of
	 * that kind.
	 */
	private String curCategory;
	private String curSortType;
	private String[] categoryTypes;
	private String[] sortTypes;

	private TextView mCategory;
	private TextView mSort;

	private AlertDialog mAlertCategory;
	private AlertDialog mAlertSort;
	private AlertDialog mAlertUserDefined;

	/**
	 * Shared by reference with mSearcher, so Searcher's edits land in the map that createRequest
	 * returns; prepareParams replaces this initial map before the Searcher is built.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	// Empty until the first online resume fills it; the listeners use it in offline mode too.
	private List<GameInfo> searchGames = new ArrayList<GameInfo>();

	/**
	 * First visible item index when the last page load was triggered; the scroll trigger is
	 * measured from here.
	 */
	private int curStartPosition = 0;
	/**
	 * Item offset sent with the next request; grows by 25 per page and returns to 0 when a dialog
	 * choice changes.
	 */
	private int offsetCount = 0;

	private Searcher mSearcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.games_browse);
		mListView = (ListView) findViewById(R.id.games_act_listView);
		mListView.setAdapter(mAdapter);
		// The listener must be built before it is attached on the next line, or null would be set.
		initScrollListener();
		mListView.setOnScrollListener(mOnScrollListener);

		categoryTypes = this.getResources().getStringArray(
				R.array.category_list);
		sortTypes = this.getResources().getStringArray(R.array.sort_list);
		curCategory = categoryTypes[0];
		curSortType = sortTypes[0];

		initCategorySearch();
		initSortSearch();

		// Must run after initSortSearch, because that call creates mAlertUserDefined, which is
		// handed to Searcher here; called earlier it would pass null.
		prepareSearcher();

	}

	private void initCategorySearch() {
		mCategory = (TextView) findViewById(R.id.games_spinner_category);
		initCategoryDialog();

		RelativeLayout c = (RelativeLayout) findViewById(R.id.games_browse_category);

		c.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mAlertCategory.show();

			}
		});

	}

	private void initCategoryDialog() {
		mCategory.setText(categoryTypes[0]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(
				R.string.category_dialog_title));

		// -1 starts the dialog with no item checked.
		builder.setSingleChoiceItems(categoryTypes, -1,
				initCategoryListener(categoryTypes));

		mAlertCategory = builder.create();
	}

	@Override
	public void processNewContent(Map.Entry<GameInfo, Integer> gameEntry) {
		// Only UPDATED entries are passed on; all others are dropped.
		if (gameEntry.getValue() == GameDatabaseUtil.UPDATED) {
			super.processNewContent(gameEntry);
		}
	}

	private void initSortSearch() {

		mSort = (TextView) findViewById(R.id.games_spinner_sort);
		initSortDialog();

		RelativeLayout c = (RelativeLayout) findViewById(R.id.games_browse_sort);

		c.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mAlertSort.show();

			}
		});

	}

	private void initSortDialog() {
		mSort.setText(sortTypes[0]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(
				R.string.sort_dialog_title));

		builder.setSingleChoiceItems(sortTypes, -1,
				initSortingListener(sortTypes));
		mAlertSort = builder.create();

		// Built here so the dialog exists before prepareSearcher passes it to Searcher.
		initUserDefinedDialog();

	}

	private void prepareSearcher() {
		prepareParams();
		mSearcher = new Searcher(params, mAlertUserDefined,
				getResources());

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "On Resume");

		// In offline mode the adapter is left as it is.
		if (!isOfflineMode()) {
			// On the first resume both selections are at index 0, so searchGames is filled here
			// with mGames. When a filter is active, it keeps the results saved in onPause.
			if (!isSomethingSelected()) {
				searchGames = new ArrayList<GameInfo>();
				searchGames.addAll(mGames);
			}

			mAdapter.clear();
			mAdapter.addAll(searchGames);
			// Marks which games are installed before the list is shown again.
			InstalledGameSaver.checkIfInstalled(this, mAdapter.getGames());
			mListView.setAdapter(mAdapter);
			checkUpdates();
		}
	}
	
	/**
	 * Runs processNewContent for each pending entry on a new background thread, then empties
	 * mUpdatedGamesMap.
	 */
	private void checkUpdates() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for (Map.Entry<GameInfo, Integer> entry : mUpdatedGamesMap.entrySet()) {
					processNewContent(entry);
				}
				mUpdatedGamesMap.clear();
			}
		}).start();
		
	}

	protected void initScrollListener() {

		mOnScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Load the next page of filtered results when scrolling nears the end of the current one
				if (((firstVisibleItem - curStartPosition == 15) || (firstVisibleItem
						- curStartPosition == 14) || (firstVisibleItem
						- curStartPosition == 13))
						&& isSomethingSelected()) {

					Log.i(TAG, "ON_SCROLL");

					// Example: from curStartPosition 0, reaching first visible item 13 sets the
					// offset to 25 and moves curStartPosition to 13, so the next load waits until
					// item 26 to 28.
					offsetCount += 25;
					((GameListAction) mGamesDataAction)
							.setOffset(offsetCount);
					runController(searchGames);

					// Moving the base stops items 14 and 15 of the same page from firing the load
					// again.
					curStartPosition = firstVisibleItem;
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		// Takes a copy of what the adapter shows, so onResume can restore a filtered list.
		if ((searchGames != null) && !isOfflineMode()) {
			searchGames.clear();
			searchGames.addAll(mAdapter.getGames());
		}
	}

	@Override
	protected View.OnClickListener getRetryBtnListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAdapter.clear();
				searchGames.clear();
				// offsetCount is kept, so the retry asks again for the same page.
				runController(searchGames);
				mDialog.cancel();
			}
		};
	}

	@Override
	protected Map<String, String> createRequest() {
		// Written on each call so the request carries the page chosen by the latest scroll.
		params.put(Searcher.OFFSET, String.valueOf(offsetCount));
		return params;
	}

	private void prepareParams() {
		params = new HashMap<String, String>();
		params.put(CONNECTION,
				ApplicationParams.getConnectionURL());
		params.put(COUNTRY, mCountry);
		params.put(LIMIT, CURRENT_LIMIT);
		params.put(LOCALE, Locale.getDefault().getLanguage());
		params.put(PID, ApplicationParams.getPid());
	}

	/**
	 * True when either pick differs from index 0; e.g. category index 2 with sort index 0 gives
	 * true.
	 */
	private boolean isSomethingSelected() {
		return !(curCategory.equalsIgnoreCase(categoryTypes[0]) && curSortType
				.equalsIgnoreCase(sortTypes[0]));
	}

	/**
	 * Its items use the sorting listener, so picking one sets curSortType to that item's text and
	 * runs chooseSorting with it.
	 */
	private void initUserDefinedDialog() {
		String[] userDefineArray = this.getResources().getStringArray(
				R.array.user_defined_array);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(
				R.string.user_defined_dialog_title));

		builder.setSingleChoiceItems(userDefineArray, -1,
				initSortingListener(userDefineArray));
		mAlertUserDefined = builder.create();

	}

	/**
	 * Shared by the sort dialog and the user-defined dialog; array is whichever string array the
	 * dialog shows.
	 */
	private DialogInterface.OnClickListener initSortingListener(
			final String[] array) {

		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				curSortType = array[item];
				
				Map<String, String> FlurryMap = new HashMap<String, String>();
				// The reference comparison tells which dialog fired, which decides the analytics
				// key.
				if (array == sortTypes) {
					FlurryMap.put(FlurryAnalyticsHelper.SortingEvent_Type,
							FlurryAnalyticsHelper.SortingEvent_TypeMas[item]);
				} else {
					FlurryMap
							.put(FlurryAnalyticsHelper.SortingEvent_Subtype,
									FlurryAnalyticsHelper.SortingEvent_SubtypeMas[item]);
				}
				FlurryAgent.logEvent(FlurryAnalyticsHelper.SortingEvent,
						FlurryMap);

				if (isSomethingSelected()) {

					// False when chooseSorting opened the user-defined dialog; the reload then
					// waits for the pick made there.
					if (mSearcher.chooseSorting(curSortType)) {
						Log.i(TAG, "SORT_SPINNER");
						mAdapter.clear();
						searchGames.clear();
						curStartPosition = 0;
						offsetCount = 0;
						((GameListAction) mGamesDataAction).setOffset(offsetCount);
						runController(searchGames);

					}
				} else {
					mAdapter.clear();
					searchGames.clear();
					searchGames.addAll(mGames);
					mAdapter.addAll(searchGames);
				}

				mSort.setText(array[item]);

				dialog.cancel();
			}

		};

	}

	private DialogInterface.OnClickListener initCategoryListener(
			final String[] categories) {

		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				curCategory = categoryTypes[item];
				
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.SortingEvent_Category, FlurryAnalyticsHelper.SortingEvent_CategoryMas[item]);
				FlurryAgent.logEvent(FlurryAnalyticsHelper.SortingEvent, FlurryMap);
				
				if (isSomethingSelected()) {
					// Both tag kinds are cleared first so a previous category's tags are not sent;
					// if the category is back at index 0 and a sort is active, clearing is all
					// that happens.
					mSearcher.clearUnitySelectionTags();
					mSearcher.clearContainsSelectionTags();
					if (!curCategory.equalsIgnoreCase(categoryTypes[0]))
						mSearcher.setCategorySearching(curCategory);

					Log.i(TAG, "CATEGORY_SPINNER");
					mAdapter.clear();
					searchGames.clear();
					curStartPosition = 0;
					offsetCount = 0;
					((GameListAction) mGamesDataAction).setOffset(offsetCount);
					// Paging starts again from offset 0 for the new category.
					runController(searchGames);
				} else {
					mAdapter.clear();
					searchGames.clear();
					searchGames.addAll(mGames);
					mAdapter.addAll(searchGames);
				}
				mCategory.setText(categoryTypes[item]);
				mAlertCategory.cancel();

			}

		};
	}

}
