/*
 * Search screen that lists past queries of one search type as wrapping labels and runs a search
 * from a tapped label or from the keyboard's search action. Each search is saved to the database
 * under the same type. The default type then opens the book list with the query, while other types
 * hand the query back to the caller as the activity result, and either way the screen finishes.
 */
package com.jr.bookstore.pub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.jr.bookstore.R;
import com.jr.bookstore.book.BookListActivity;
import com.jr.bookstore.util.DBHelper;

import java.util.ArrayList;

public class SearchActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, LabelAdapter.OnItemClickListener {
    public static final String EXTRA_SEARCH_TYPE = "searchType";
    public static final String EXTRA_SEARCH_HINT = "searchHint";
    public static final String RESULT_DATA = "searchContent";

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * Read from the intent in onCreate, defaulting to TYPE_DEFAULT; it picks which history is
     * shown, where new queries are stored and how a search ends.
     */
    private int searchType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchType = getIntent().getIntExtra(EXTRA_SEARCH_TYPE, TYPE_DEFAULT);
        String searchHint = getIntent().getStringExtra(EXTRA_SEARCH_HINT);

        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // The helper is closed right after reading, so the labels show the history as it stood
        // when the screen opened.
        DBHelper dbHelper = new DBHelper(this);
        ArrayList<String> records = dbHelper.getSearchContentList(searchType);
        dbHelper.closeDb();

        EditText etSearch = findViewById(R.id.et_search);
        if(!TextUtils.isEmpty(searchHint)) etSearch.setHint(searchHint);
        etSearch.setOnEditorActionListener(this);

        // 搜索记录标签
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Row direction with wrapping lets history labels flow onto new lines like tags.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(recyclerView.getContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(flexboxLayoutManager);
        recyclerView.setAdapter(new LabelAdapter(records, this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(String label) {
        search(label);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH){
            search(v.getText().toString());
        }
        // Returning false lets the default editor action handling run as well.
        return false;
    }

    private  void search(String content){
        // Blank input is ignored and the screen stays open; insertSearchContent returns the
        // helper, so it is closed in the same chain.
        if(!TextUtils.isEmpty(content)){
            new DBHelper(this).insertSearchContent(searchType, content).closeDb();

            if(searchType == TYPE_DEFAULT){
                Intent intent = new Intent(this, BookListActivity.class);
                intent.putExtra(BookListActivity.EXTRA_BYTE_TYPE, BookListActivity.TYPE_SEARCH);
                intent.putExtra(BookListActivity.EXTRA_STRING_PARAM, content);
                startActivity(intent);
            } else{
                Intent intent = new Intent();
                intent.putExtra(RESULT_DATA, content);
                // The caller reads the query under RESULT_DATA from the returned intent.
                setResult(RESULT_OK, intent);
            }

            finish();
        }
    }
}
