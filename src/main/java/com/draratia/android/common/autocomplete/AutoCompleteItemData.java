package com.draratia.android.common.autocomplete;

/**
 * One suggestion for the search box.
 */
public class AutoCompleteItemData {
    /**
     * Never null here: the query thread skips items without a suggestion.
     */
    public String suggestion;
}
