/*
 * Shows the detail of one special-topic entry, which can be a chapter, a dissertation or a topic
 * item, on a single shared layout. onCreate picks the kind from the first non-empty intent extra,
 * checking chapter, then dissertation, then item; with none set it shows an error and closes. Each
 * loader opens a LoadingDialog, requests the detail through OtherRequest, and fills the same five
 * text views with fields suited to that kind. When the record names a source book id, the source
 * button opens the book's detail screen. A failed request shows the server message and closes the
 * screen.
 */
package com.jr.bookstore.special_topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.book.StandardDetailActivity;
import com.jr.bookstore.custom.LoadingDialog;
import com.jr.bookstore.model.Chapter;
import com.jr.bookstore.model.Dissertation;
import com.jr.bookstore.model.SpecialTopicItem;
import com.jr.bookstore.pub.Tools;
import com.jr.bookstore.request.OtherRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

public class SpecialDetailActivity extends BaseActivity {

    /**
     * Extra keys; only the first non-empty one is used, in the order chapter, dissertation, item.
     */
    public static final String EXTRA_STRING_CHAPTER_ID = "chapterId";
    public static final String EXTRA_STRING_DISSERTATION_ID = "dissertationId";
    public static final String EXTRA_STRING_ITEM_ID = "itemId";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_detail);

        findViewById(R.id.btn_back).setOnClickListener(view -> finish());

        // Chapter wins when several extras are set; the dissertation and item extras are then
        // ignored.
        String chapterId = getIntent().getStringExtra(EXTRA_STRING_CHAPTER_ID);
        if (!TextUtils.isEmpty(chapterId)) {
            getChapterDetail(chapterId);
        } else {
            String dissertationId = getIntent().getStringExtra(EXTRA_STRING_DISSERTATION_ID);
            if (!TextUtils.isEmpty(dissertationId)) {
                getDissertationDetail(dissertationId);
            } else {
                String itemId = getIntent().getStringExtra(EXTRA_STRING_ITEM_ID);
                if (!TextUtils.isEmpty(itemId)) {
                    getItemDetail(itemId);
                } else {
                    // No usable id was given, so the screen closes at once.
                    Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Loads a chapter by section id and fills the view with its title, author, translated content
     * and book name.
     */
    private void getChapterDetail(String id) {
        LoadingDialog loadingDialog = LoadingDialog.show(getFragmentManager());
        RetrofitHelper.create(OtherRequest.class)
                .getChapterDetail(new RequestEntity.Builder()
                        .setSectionId(id)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Chapter>(this){
                    @Override
                    public void onResponseWrongOrError(String msg) {
                        Toast.makeText(SpecialDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        SpecialDetailActivity.this.finish();
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Chapter> responseEntity) {
                        // Dismisses the dialog before reading data, so it goes away even if
                        // filling the views fails.
                        loadingDialog.dismiss();

                        // Uses only the first record of the reply.
                        final Chapter chapter = responseEntity.getData(Chapter.class);

                        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_special_topic_chapter_detail);
                        ((TextView) findViewById(R.id.tv_name)).setText(chapter.getTitle());
                        ((TextView) findViewById(R.id.tv_author)).setText(chapter.getAuthor());
                        ((TextView) findViewById(R.id.tv_content)).setText(chapter.getTransContent());
                        ((TextView) findViewById(R.id.tv_source)).setText(chapter.getBookName());

                        // Without a book id the source button gets no listener, so tapping it does
                        // nothing.
                        if (!TextUtils.isEmpty(chapter.getBookProId())) {
                            findViewById(R.id.btn_source).setOnClickListener(view -> {
                                // A classify value of "standard" routes to the standard detail
                                // screen; any other value, including null, routes to the book
                                // detail screen.
                                if (TextUtils.equals(chapter.getClassify(), "standard")) {
                                    Intent intent = new Intent(SpecialDetailActivity.this, StandardDetailActivity.class);
                                    intent.putExtra("id", chapter.getBookProId());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(SpecialDetailActivity.this, BookDetailActivity.class);
                                    intent.putExtra("id", chapter.getBookProId());
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Loads a dissertation by thesis id; its synopsis fills the content view.
     */
    private void getDissertationDetail(String id) {
        LoadingDialog loadingDialog = LoadingDialog.show(getFragmentManager());
        RetrofitHelper.create(OtherRequest.class)
                .getDissertationDetail(new RequestEntity.Builder()
                        .setThesisId(id)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Dissertation>(this){
                    @Override
                    public void onResponseWrongOrError(String msg) {
                        Toast.makeText(SpecialDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        SpecialDetailActivity.this.finish();
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Dissertation> responseEntity) {
                        loadingDialog.dismiss();

                        // The author field goes through Tools.transHtmlContent before display,
                        // unlike the chapter and item screens.
                        final Dissertation dissertation = responseEntity.getData(Dissertation.class);

                        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_special_topic_dissertation_detail);
                        ((TextView) findViewById(R.id.tv_name)).setText(dissertation.getTitle());
                        ((TextView) findViewById(R.id.tv_author)).setText(Tools.transHtmlContent(dissertation.getAuthor()));
                        ((TextView) findViewById(R.id.tv_content)).setText(dissertation.getSynopsis());
                        ((TextView) findViewById(R.id.tv_source)).setText(dissertation.getBookName());

                        // The source always opens BookDetailActivity here, with no check for
                        // standards.
                        if (!TextUtils.isEmpty(dissertation.getBookProId())) {
                            findViewById(R.id.btn_source).setOnClickListener(view -> {
                                Intent intent = new Intent(SpecialDetailActivity.this, BookDetailActivity.class);
                                intent.putExtra("id", dissertation.getBookProId());
                                startActivity(intent);
                            });
                        }
                    }
                });
    }

    /**
     * Loads a topic item by item id; its name comes from getChinese and its source text from
     * getOrigin.
     */
    private void getItemDetail(String id) {
        LoadingDialog loadingDialog = LoadingDialog.show(getFragmentManager());
        RetrofitHelper.create(OtherRequest.class)
                .getSpecialTopicItemDetail(new RequestEntity.Builder()
                        .setItemId(id)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialTopicItem>(this){
                    @Override
                    public void onResponseWrongOrError(String msg) {
                        Toast.makeText(SpecialDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        SpecialDetailActivity.this.finish();
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialTopicItem> responseEntity) {
                        loadingDialog.dismiss();

                        // Reads only the first record of the reply.
                        final SpecialTopicItem item = responseEntity.getData(SpecialTopicItem.class);

                        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_special_topic_item_detail);
                        ((TextView) findViewById(R.id.tv_name)).setText(item.getChinese());
                        ((TextView) findViewById(R.id.tv_author)).setText(item.getAuthor());
                        ((TextView) findViewById(R.id.tv_content)).setText(item.getContent());
                        ((TextView) findViewById(R.id.tv_source)).setText(item.getOrigin());

                        // The button is wired only when a book id exists, and it always leads to
                        // the book detail screen.
                        if (!TextUtils.isEmpty(item.getBookProId())) {
                            findViewById(R.id.btn_source).setOnClickListener(view -> {
                                Intent intent = new Intent(SpecialDetailActivity.this, BookDetailActivity.class);
                                intent.putExtra("id", item.getBookProId());
                                startActivity(intent);
                            });
                        }
                    }
                });
    }
}
