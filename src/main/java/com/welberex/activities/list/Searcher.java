/*
 * Turns the visible text of category, sort and user-defined choices into keys of a request map it
 * shares with its caller. Text is matched without regard to case against the same three string
 * arrays the activity shows, so a choice is known by its place in those arrays. Tag lists are
 * stored as comma-joined strings under TAGS prefixed with UNITY, CONTAINS or INTERSECTION; a sort
 * is stored under SORT as field-dash-direction, and an equality filter under the field's own name.
 * chooseSorting clears the previous sort keys before it writes new ones, while category tags are
 * changed through setCategorySearching and the clear methods.
 */
package com.welberex.activities.list;

import android.app.Dialog;
import android.content.res.Resources;
import android.util.Log;

import com.welberex.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Searcher {

	public static final String TAG = "SEARCHER";

	private static final String SPECIAL = "special";
	public static final String HOG = "hog";
	public static final String ARCADE = "arcade";
	public static final String PUZZLE = "puzzle";
	public static final String CASUAL = "casual";
	public static final String UNITY = "@";
	public static final String CONTAINS = "%";
	public static final String INTERSECTION = "*";

	public static final String POPULAR_MEN = "popular_men";
	public static final String POPULAR_WOMEN = "popular_women";
	public static final String POPULAR_KIDS = "popular_kids";
	public static final String POPULAR_20 = "popular_20";
	public static final String POPULAR_30 = "popular_30";
	public static final String POPULAR_40 = "popular_40";

	private static final String HOTTEST = "hottest";
	private static final String LOGIC = "logic";
	private static final String ACTION = "action";
	private static final String HOT = "hot";

	public static final String TAGS = "tags";
	public static final String OFFSET = "offset";
	public static final String SORT = "sort";
	public static final String ASC = "asc";
	public static final String DESC = "desc";
	public static final String CREATED = "created";

	public static final String LICENSE = "license";
	public static final String FREE = "free";
	public static final String PAID = "paid";

	/**
	 * Held by reference, so each change shows up in the caller's map without being copied back.
	 */
	private Map<String, String> mParams;

	/**
	 * Shown by chooseSorting for the last sort option.
	 */
	private Dialog mDialog;

	/**
	 * Remembered so resetSorting can remove the key that the last equality filter wrote.
	 */
	private String lastEqualsSearchingField;

	private String[] userDefineArray;
	private String[] sortTypes;
	private String[] categoryArray;

	public Searcher(Map<String, String> params, Dialog dialog,
			Resources curRes) {

		mParams = params;
		mDialog = dialog;

		userDefineArray = curRes.getStringArray(R.array.user_defined_array);
		sortTypes = curRes.getStringArray(R.array.sort_list);
		categoryArray = curRes.getStringArray(R.array.category_list);
	}

	/**
	 * Appends to any existing value, e.g. existing "arcade" plus "action" gives "arcade,action".
	 */
	public void addUnitySelectionTag(String tag) {
		String tags = mParams.get(UNITY + TAGS);
		if (tags != null) {
			tags += "," + tag;
			mParams.put(UNITY + TAGS, tags);
		} else {
			mParams.put(UNITY + TAGS, tag);
		}

	}

	public void addUnitySelectionTags(Set<String> tagSet) {
		addUnitySelectionTag(combaineTags(tagSet));
	}

	public void clearUnitySelectionTags() {
		mParams.remove(UNITY + TAGS);
	}

	public void addIntersectionSelectionTag(String tag) {
		String tags = mParams.get(INTERSECTION + TAGS);
		if (tags != null) {
			tags += "," + tag;
			mParams.put(INTERSECTION + TAGS, tags);
		} else {
			mParams.put(INTERSECTION + TAGS, tag);
		}

	}

	public void addIntersectionSelectionTags(Set<String> tagSet) {
		addIntersectionSelectionTag(combaineTags(tagSet));
	}

	public void clearIntersectionSelectionTags() {
		mParams.remove(INTERSECTION + TAGS);
	}

	public void setUnitySelectionTags(Set<String> tagSet) {
		mParams.put(UNITY + TAGS, combaineTags(tagSet));

	}

	public void setIntersectionSelectionTags(Set<String> tagSet) {
		mParams.put(INTERSECTION + TAGS, combaineTags(tagSet));

	}

	public void setIntersectionSelectionTag(String tag) {
		mParams.put(INTERSECTION + TAGS, tag);

	}

	public void setContainsSelectionTag(String tag) {
		mParams.put(CONTAINS + TAGS, tag);

	}

	public void clearContainsSelectionTags() {
		mParams.remove(CONTAINS + TAGS);
	}

	/**
	 * Joins the set in its iteration order with commas; an empty set gives null, not an empty
	 * string.
	 */
	private String combaineTags(Set<String> tagSet) {
		String combainedTags = null;

		for (String elem : tagSet) {
			if (combainedTags == null) {
				combainedTags = new String();
				combainedTags += elem;
			} else {
				combainedTags += "," + elem;
			}
		}
		return combainedTags;
	}

	public void resetCategorySearching() {
		Log.i(TAG, "Reset category Searching");
		mParams.remove(UNITY + TAGS);
	}

	public void resetSorting() {
		Log.i(TAG, "Reset Sorting");
		mParams.remove(INTERSECTION + TAGS);
		mParams.remove(SORT);
		mParams.remove(lastEqualsSearchingField);
	}

	/**
	 * E.g. CREATED and DESC give "created-desc".
	 */
	public void setSortType(String fieldName, String type) {
		mParams.put(SORT, fieldName + "-" + type);
	}

	public void setEqualsSearch(String fieldName, String required) {
		lastEqualsSearchingField = fieldName;
		mParams.put(fieldName, required);
	}

	/**
	 * Maps category indices 1 to 4, sort indices 2 to 4 and user-defined indices 0 to 5 to tags;
	 * checks run in this order, so the first match wins, and text that matches nothing gives an
	 * empty set.
	 */
	private Set<String> getTags(String name) {
		Set<String> tags = new HashSet<String>();

		if (name.equalsIgnoreCase(categoryArray[1])) {
			tags.add(ARCADE);
			tags.add(ACTION);
		} else if (name.equalsIgnoreCase(categoryArray[2])) {
			tags.add(LOGIC);
			tags.add(PUZZLE);
		} else if (name.equalsIgnoreCase(categoryArray[3])) {
			tags.add(CASUAL);
		} else if (name.equalsIgnoreCase(categoryArray[4])) {
			tags.add(HOG);
		} else if (name.equalsIgnoreCase(sortTypes[2])) {
			tags.add(HOT);
		} else if (name.equalsIgnoreCase(sortTypes[3])) {
			tags.add(HOTTEST);
		} else if (name.equalsIgnoreCase(sortTypes[4])) {
			tags.add(SPECIAL);

		} else if (name.equalsIgnoreCase(userDefineArray[0])) {
			tags.add(POPULAR_MEN);
		} else if (name.equalsIgnoreCase(userDefineArray[1])) {
			tags.add(POPULAR_WOMEN);
		} else if (name.equalsIgnoreCase(userDefineArray[2])) {
			tags.add(POPULAR_KIDS);

		} else if (name.equalsIgnoreCase(userDefineArray[3])) {
			tags.add(POPULAR_20);
		} else if (name.equalsIgnoreCase(userDefineArray[4])) {
			tags.add(POPULAR_30);
		} else if (name.equalsIgnoreCase(userDefineArray[5])) {
			tags.add(POPULAR_40);
		}

		return tags;
	}

	/**
	 * Two or more tags go under UNITY and CONTAINS is removed; one tag goes under CONTAINS and
	 * UNITY is removed. E.g. categoryArray[1] gives arcade and action under UNITY, while
	 * categoryArray[3] gives casual under CONTAINS. An empty set makes next() throw
	 * NoSuchElementException, so only text that getTags knows may be passed.
	 */
	public void setCategorySearching(String visibleCategory) {
		Set<String> tags = getTags(visibleCategory);
		if (tags.size() > 1) {
			setUnitySelectionTags(tags);
			clearContainsSelectionTags();
		} else {
			setContainsSelectionTag(tags.iterator().next());
			clearUnitySelectionTags();
		}

	}

	/**
	 * Returns true when the map is ready for a reload, and false only for sortTypes[7], which
	 * opens the user-defined dialog instead. A user-defined item later passed here matches no sort
	 * index, so its popular tag goes under INTERSECTION; index 0 leaves only the cleared state.
	 */
	public boolean chooseSorting(String curSortType) {

		// Clearing first means that switching, e.g., from the free filter to newest first also
		// drops the license key.
		resetSorting();

		if (curSortType.equalsIgnoreCase(sortTypes[1])) {
			setSortType(CREATED, DESC);
		} else if (curSortType.equalsIgnoreCase(sortTypes[5])) {
			setEqualsSearch(LICENSE, FREE);
		} else if (curSortType.equalsIgnoreCase(sortTypes[6])) {
			setEqualsSearch(LICENSE, PAID);
		}

		else if (curSortType.equalsIgnoreCase(sortTypes[7])) {
			// The user-defined choice is made in a separate dialog, so no reload yet
			mDialog.show();
			return false;
		} else if (!curSortType.equalsIgnoreCase(sortTypes[0])) {
			Set<String> tags = getTags(curSortType);
			if (tags.size() > 0) {
				setIntersectionSelectionTags(tags);
			}
		}

		return true;
	}

}
