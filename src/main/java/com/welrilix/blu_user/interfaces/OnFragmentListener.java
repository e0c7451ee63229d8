/*
 * Callbacks that carry a category key for data or category changes, plus the search state.
 */
package com.welrilix.blu_user.interfaces;

public interface OnFragmentListener {
    public void onDataChange(String categoryKey);

    public void onCategoryChange(String categoryKey);

    public void isSearching(boolean isSearching);

}
