/*
 * Lets the user type a rental search keyword, showing stored history in the drop-down while the
 * box is empty and remote suggestions once suggestion mode is on. Clicks and every text change go
 * through invokeSuggestion. It either reopens the current drop-down or starts an
 * AutoCompleteQueryThread, whose result comes back through mQueryHandler to
 * autoCompleteQueryObtained, which swaps in a new mAdapter. Choosing a suggestion or pressing
 * commit hides the keyboard, clears the box and passes the keyword to finishSelectAndStartSearch.
 * That method writes the search state into RentData and replaces this screen with
 * GroupManagerActivity. enableSuggestion starts false, so typing before the first click on the box
 * starts no query.
 */
package com.draratia.android.rent.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.draratia.android.common.autocomplete.AutoCompleteItemData;
import com.draratia.android.common.autocomplete.AutoCompleteQueryHandler;
import com.draratia.android.common.autocomplete.AutoCompleteQueryThread;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.adapter.SearchHouseAdapter;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.data.SearchHouseData;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.tools.CommonTools;

import java.util.ArrayList;
import java.util.List;

public class SearchAutoCompleteActivity extends Activity implements AutoCompleteQueryHandler.AutoCompleteQueryListener {
    private AutoCompleteTextView mSearchView;
    private ListView mSearchListView;         // 搜索列表显示
    private SearchHouseAdapter mSearchHouseAdapter;  // 搜索历史显示列表
    /**
     * Holds history entries at first and is replaced by each suggestion result, so the drop-down
     * and item clicks use whichever list arrived last.
     */
    private ArrayAdapter<String> mAdapter;    // 下拉建议列表adapter
    private View mCommitView;
    private ImageView mResetSearchKeyView;
    private boolean enableSuggestion = false;          // 是否允许搜索建议
    private AutoCompleteQueryHandler mQueryHandler;
    /**
     * Filled from the SearchActivity.CURRENTCITY extra; getStringExtra gives null when the extra
     * is absent. The value goes to the query thread and to RentData.
     */
    private String mCity = "";
    private static final int SEARCH_ACTIVITY_ARRAY_LENGTH = 5;
    private List<SearchHouseData> data = new ArrayList<SearchHouseData>(SEARCH_ACTIVITY_ARRAY_LENGTH);
    private String mKeyword = ""; // 点击确定以后跳转页面的关键字
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchautocomplete_activity);

        init();
        
        initLinstener();
    }

    /**
     * Reads the city, then fills the drop-down from SearchHistoryDBManager.getAll(4). When that
     * returns null, mAdapter stays null and empty text shows no drop-down until suggestions
     * arrive.
     */
    private void init() {
        // If reading the intent throws, mCity keeps its initial empty value.
        try {
            Intent intent = getIntent();
            if(intent != null)
                mCity = intent.getStringExtra(SearchActivity.CURRENTCITY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 下拉建议视图
        mSearchView = (AutoCompleteTextView)findViewById(R.id.search_edittext);

        // 下拉历史记录
        String[] result = SearchHistoryDBManager.getInstance().getAll(4);
        if (result != null) {
            mAdapter = new ArrayAdapter<String>(this, R.layout.auto_complete_item, result);
            mSearchView.setAdapter(mAdapter);
        }

        // 下拉建议
        mQueryHandler = new AutoCompleteQueryHandler(this, this);

        // 搜索列表展示
        mSearchListView = (ListView)findViewById(R.id.search_house_list_view);
        mSearchHouseAdapter = new SearchHouseAdapter(this, data);
        mSearchListView.setAdapter(mSearchHouseAdapter);

        mResetSearchKeyView = (ImageView)findViewById(R.id.clear_txt_iv);
        mCommitView = findViewById(R.id.search_commit);
        
    }

    private void initLinstener() {
        mSearchView.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // A click turns suggestions on and runs them at once on the current text. For
                // empty text this only reopens the existing list.
                enableSuggestion = true;
                invokeSuggestion(mSearchView.getText());
            }
        });
        
        mSearchView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Fires on each edit, so while suggestions are on, every keystroke starts a
                // separate query thread.
                invokeSuggestion(s);
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });
        
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id){
                // Turning suggestions off first means the setText("") below, which fires
                // onTextChanged, cannot start a query.
                enableSuggestion = false;
                // The keyword must be read before mAdapter is cleared two lines down.
                mKeyword = mAdapter.getItem(position);
                enableSearchBar(false);
                mSearchView.setText("");
                // With mAdapter null, later empty-text callbacks find nothing to show.
                mAdapter = null;
                finishSelectAndStartSearch(mKeyword);
            }
        });

        mResetSearchKeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSearchView != null) {
                    if(mSearchView.getText().length() > 0)
                        mSearchView.setText("");
                }
            }
        });

        mCommitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only non-empty text is submitted. Text of only spaces passes this check but
                // becomes an empty key after trimming in finishSelectAndStartSearch.
                if(mSearchView.getText().toString() != null) {
                    mKeyword = mSearchView.getText().toString();
                    if(!"".equals(mKeyword)) {
                        enableSearchBar(false);
                        mSearchView.setText("");
                        finishSelectAndStartSearch(mKeyword);
                    }
                }
            }
        });
    }

    /**
     * For empty or null text, shows the current drop-down if it has items. For other text, starts
     * a query, but only while enableSuggestion is true.
     */
    private void invokeSuggestion(CharSequence s) {
        if(s == null || s.toString().length() == 0) {
            if(mAdapter != null &&  0 < mAdapter.getCount()) {
                mSearchView.showDropDown();
            }
        } else {
            if(enableSuggestion) {
                // Runs off the UI thread and reports through mQueryHandler, which calls
                // autoCompleteQueryObtained on this activity.
                AutoCompleteQueryThread thread = new AutoCompleteQueryThread(
                        this, mQueryHandler, mCity, s.toString(),
                        "Fang");
                thread.start();
            }
        }
    }

    private void enableSearchBar(boolean enable) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The enable argument is not used; this only hides the soft keyboard.
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Strips every ASCII space, not only the outer ones: " Chao yang " trims to "Chao yang" and
     * then becomes "Chaoyang". Other whitespace inside the key is kept.
     */
    private void finishSelectAndStartSearch(String key) {
        // 过滤空格
        String searchKey = key.trim().replaceAll(" "  , "");
        
        // Records a keyword search: search city type, the chosen city, the key as location name,
        // and zero coordinates because only a name is known.
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
        RentData.setCurrentCity(this, mCity);
        RentData.setLocationName(this, searchKey);
        RentData.setLocationLat(this, 0.0);
        RentData.setLocationLon(this, 0.0);

        // 构造搜索历史记录
        String cityKey = CommonTools.appendKeyWithFilter(this, mCity);
        SearchHistoryData hd = new SearchHistoryData();
        hd.setCity(cityKey);
        hd.setAddress(searchKey);
        hd.setLatitude(0);
        hd.setLongitude(0);
        hd.setType(4);

        // finish() after startActivity removes this screen, so Back from the results does not
        // return here.
        Intent intent = new Intent();
        intent.setClass(this, GroupManagerActivity.class);
        intent.putExtra("flag", 4);
        startActivity(intent);
        finish();

    }

    /**
     * An empty name is ignored. Otherwise the handler's item list replaces the history adapter, so
     * later empty-text drop-downs also show these suggestions.
     */
    @Override
    public void autoCompleteQueryObtained(String name) {
        if(!name.equals("")) {
            List<AutoCompleteItemData> list = mQueryHandler.getItemList();
            // Null items are skipped, so entries at the end of suggestions stay null when the list has
            // nulls.
            String[] suggestions = new String[list.size()];
            int i = 0;
            for(AutoCompleteItemData item : list) {
                if(item != null) {
                    suggestions[i] = item.suggestion;
                    i++;
                }
            }
            mAdapter = new ArrayAdapter<String>(
                    this, R.layout.auto_complete_item, suggestions);
            mSearchView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            mSearchView.showDropDown();
        }
    }

}
