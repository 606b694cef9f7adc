/*
 * Fetches one book's details from the server and shows them with styled price and blurb text. It
 * also turns the screen's buttons into favorite, cart, purchase-check, online-reading and download
 * requests. Loading starts in onCreate, and its callback fills `book` and the views, then checks
 * the favorite state; the click handlers and the login results in onActivityResult lead into the
 * same action methods. DownloadBookService reports progress through a broadcast, which the
 * registered receiver turns into progress-bar updates and, at full progress, a result code for the
 * caller. Two identifiers travel through the code: `getId()` keys cart, favorite, purchase and
 * detail requests, while `getBookId()` keys reading, local chapter storage and download
 * broadcasts.
 */
package com.jr.bookstore.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadingDialog;
import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.BookContent;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.ReadParams;
import com.jr.bookstore.personal_resource.CartActivity;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.DownloadBookService;
import com.jr.bookstore.pub.PubMethods;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.read.ReadBookActivity;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.DBHelper;
import com.jr.bookstore.util.RetrofitHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Shows one book, identified by the EXTRA_STRING_ID extra, and handles favoriting, adding to the
 * cart, reading online and downloading it. Every action except the back button and the cart button
 * reads `book`, which stays null until the detail request succeeds, so taps before then do nothing.
 */
public class BookDetailActivity extends BaseActivity
        implements View.OnClickListener, BookWithNameAdapter.OnBookClickListener {

    /**
     * Key of the string extra holding the book's server id; onBookClick fills it with
     * `Book.getId()`, not `getBookId()`.
     */
    public static final String EXTRA_STRING_ID = "id";
    /**
     * Result code set when a download broadcast for this book reports full progress, so the
     * launching activity can learn that a download finished while this screen was open.
     */
    public static final int RESULT_DOWNLOADED = 77777;
    /**
     * Request codes passed to PubMethods.checkLoginState; each one matches a branch of
     * onActivityResult that resumes the interrupted action after a successful login.
     */
    private static final int REQUEST_LOGIN_FOR_ADD_TO_CART = 77;
    private static final int REQUEST_LOGIN_FOR_READ = 777;
    private static final int REQUEST_LOGIN_FOR_CART = 7777;

    /**
     * Server id read from the intent; when it is empty, onCreate finishes the activity, and
     * onDestroy uses the same test to decide whether the receiver must be unregistered.
     */
    private String id;

    private ImageButton favorIb;
    private TextView blurbTv;
    /**
     * Null until the detail request succeeds; the action methods and the progress receiver test it
     * before use, so those actions do nothing until then.
     */
    private Book book;
    private View showMoreBtn, hideMoreBtn;
    private ProgressBar downloadPb;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        id = getIntent().getStringExtra(EXTRA_STRING_ID);
        // A missing or empty id means nothing can be loaded, so the screen finishes at once
        // without wiring views or registering the receiver.
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            findViewById(R.id.btn_back).setOnClickListener(this);
            favorIb = findViewById(R.id.ib_add_to_favor);
            favorIb.setOnClickListener(this);
            findViewById(R.id.ib_add_to_cart).setOnClickListener(this);
            blurbTv = findViewById(R.id.tv_blurb);
            showMoreBtn = findViewById(R.id.btn_show_more);
            hideMoreBtn = findViewById(R.id.btn_hide_more);
            showMoreBtn.setOnClickListener(this);
            hideMoreBtn.setOnClickListener(this);
            findViewById(R.id.btn_view_contents).setOnClickListener(this);
            findViewById(R.id.btn_online).setOnClickListener(this);
            findViewById(R.id.btn_download).setOnClickListener(this);
            downloadPb = findViewById(R.id.progress_bar);
            findViewById(R.id.btn_cart).setOnClickListener(this);

            // The detail request is asynchronous; the views are filled in its callback, not here.
            getBookData();

            // Registered only on this branch; onDestroy repeats the same id check so that register
            // and unregister stay paired.
            registerReceiver(progressReceiver, new IntentFilter("action.download_book"));
        }
    }

    /**
     * Receives DownloadBookService progress broadcasts that carry a book id and a fractional
     * progress, where 1 means finished.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bookId = intent.getStringExtra("bookId");
            float progress = intent.getFloatExtra("progress", 0f);
            // Broadcasts for other books, or ones that arrive before the detail data has loaded,
            // are ignored.
            if (book != null && TextUtils.equals(bookId, book.getBookId())) {
                // The service's time-out value only hides the bar; no result code is set.
                if (progress == DownloadBookService.DOWNLOAD_PROGRESS_TIME_OUT) downloadPb.setVisibility(View.GONE);
                else {
                    if (downloadPb.getVisibility() != View.VISIBLE)
                        downloadPb.setVisibility(View.VISIBLE);
                    // The fraction is scaled to a percentage: 0.42 becomes 42, and the int cast
                    // truncates, so 0.999 shows 99.
                    downloadPb.setProgress((int) (progress * 100));
                    // Exactly 1f marks completion: the bar is hidden and RESULT_DOWNLOADED is
                    // recorded, but the activity stays open.
                    if (progress == 1f) {
                        downloadPb.setVisibility(View.GONE);
                        BookDetailActivity.this.setResult(RESULT_DOWNLOADED);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the receiver is only registered when a valid id was passed
        if (!TextUtils.isEmpty(id))
            unregisterReceiver(progressReceiver);
    }

    @Override
    public void onClick(View view) {
        // Branches are keyed on the view ids wired in onCreate. Back, the blurb toggles and cart
        // work before the book loads; the other branches go through checks on `book`.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ib_add_to_favor:
                addToFavor();
                break;
            case R.id.ib_add_to_cart:
                addToCart();
                break;
            case R.id.btn_show_more:
                showMoreBtn.setVisibility(View.GONE);
                hideMoreBtn.setVisibility(View.VISIBLE);
                // 999 lines works as no practical limit, so the blurb expands fully; the hide
                // branch restores the three-line clamp.
                blurbTv.setMaxLines(999);
                break;
            case R.id.btn_hide_more:
                showMoreBtn.setVisibility(View.VISIBLE);
                hideMoreBtn.setVisibility(View.GONE);
                blurbTv.setMaxLines(3);
                break;
            case R.id.btn_view_contents:
                if (book != null) {
                    Intent intent = new Intent(BookDetailActivity.this, ContentsActivity.class);
                    // The contents screen opens in online mode with both identifiers and the book
                    // name.
                    intent.putExtra("readParams", new ReadParams
                            (book.getBookId(), book.getId(), book.getBookName().toString(), Constants.ResourceTypeSpec.ONLINE.getValue()));
                    startActivity(intent);
                }
                break;
            case R.id.btn_online:
                readOnline();
                break;
            case R.id.btn_download:
                download();
                break;
            case R.id.btn_cart:
                // If the user must log in first, the cart opens later from onActivityResult under
                // this request code.
                if (PubMethods.checkLoginState(this, REQUEST_LOGIN_FOR_CART))
                    startActivity(new Intent(this, CartActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a login that started from the add-to-cart path, the favorite icon is refreshed
        // too, because the favorite state is only fetched for signed-in users. The cart chooser is
        // then shown again.
        if (requestCode == REQUEST_LOGIN_FOR_ADD_TO_CART && resultCode == RESULT_OK) {
            checkFavorState();
            addToCart();
        } else if (requestCode == REQUEST_LOGIN_FOR_READ && resultCode == RESULT_OK) {
            // Resumes online reading after a login that started from readOnline.
            readOnline();
        } else if (requestCode == REQUEST_LOGIN_FOR_CART && resultCode == RESULT_OK)
            startActivity(new Intent(this, CartActivity.class));
    }

    @Override
    public void onBookClick(Book book) {
        // Opens another detail screen on top of this one for a related book; this screen stays in
        // the back stack.
        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra(EXTRA_STRING_ID, book.getId());
        startActivity(intent);
    }

    private void getBookData() {
        // The loading dialog is dismissed on failure, on any response and on a correct response,
        // so it does not stay up once the call ends.
        LoadingDialog dialog = LoadingDialog.show(getFragmentManager());

        // Fetches the book by its server id. The response's data holds the book, and the second
        // entry of its model array is read below as the related-book list.
        RetrofitHelper.create(BookRequest.class)
                .getBookInfo(new RequestEntity.Builder()
                        .setProId(id)
                        .setPageIndex(1).setPageSize(8)
                        .build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(this) {
                    @Override
                    public void onResponse(@NonNull Call<ResponseEntity<Book>> call,
                                           @NonNull Response<ResponseEntity<Book>> response) {
                        dialog.dismiss();
                        super.onResponse(call, response);
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseEntity<Book>> call, @NonNull Throwable t) {
                        dialog.dismiss();
                        super.onFailure(call, t);
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        dialog.dismiss();

                        book = responseEntity.getData(Book.class);
                        // A correct response without a book is treated as a missing book: a
                        // message is shown, then the screen finishes.
                        if (book == null) {
                            Toast.makeText(BookDetailActivity.this, R.string.prompt_no_book_info, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            //封面
                            Glide.with(BookDetailActivity.this)
                                    .setDefaultRequestOptions(new RequestOptions()
                                            .error(R.drawable.img_fail)
                                            .placeholder(R.drawable.img_default))
                                    .load(book.getBookImg()).into((ImageView) findViewById(R.id.iv_cover));
                            //书名
                            ((TextView) findViewById(R.id.tv_book_name)).setText(book.getBookName());
                            //作者
                            ((TextView) findViewById(R.id.tv_author)).setText
                                    (textWithLabel(R.string.label_author, book.getAuthor()));
                            //线上阅读价
                            if (book.isDiscount()) {
                                // The discounted text is the label, then the original price, the
                                // money symbol and the discount price; the spans below are placed
                                // by index into that combined string.
                                String moneySymbol = getString(R.string.money_symbol);
                                SpannableStringBuilder ssb = new SpannableStringBuilder
                                        (getString(R.string.label_read_online_price) + book.getBookPrice()
                                                + moneySymbol + book.getBookDiscountPrice());
                                // The red span starts at the length minus the discount length
                                // minus the symbol length, so it covers the trailing symbol and
                                // discount price.
                                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor
                                                        (BookDetailActivity.this, R.color.colorRed)),
                                        ssb.length() - book.getBookDiscountPrice().length() - moneySymbol.length(), ssb.length(),
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                // Indices start at 5, so the online-price label is taken to fill
                                // the first five characters; the end adds the price length plus
                                // one. With price "30.00", end is 11, so indices 5 to 10 (the
                                // price and the one character after it) get strike-through, grey
                                // color and 0.8 size.
                                int end = 5 + book.getBookPrice().length() + 1;
                                ssb.setSpan(new StrikethroughSpan(), 5, end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor
                                                        (BookDetailActivity.this, R.color.textTertiary)),
                                        5, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                ssb.setSpan(new RelativeSizeSpan(0.8f),
                                        5, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                ((TextView) findViewById(R.id.tv_price_online)).setText(ssb);
                            } else {
                                // Without a discount the text is the label plus the price, and
                                // everything after the first five characters is red.
                                SpannableStringBuilder ssb = new SpannableStringBuilder
                                        (getString(R.string.label_read_online_price) + book.getBookPrice());
                                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor
                                                (BookDetailActivity.this, R.color.colorRed)),
                                        5, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                ((TextView) findViewById(R.id.tv_price_online)).setText(ssb);
                            }
                            //下载价
                            SpannableStringBuilder ssb = new SpannableStringBuilder
                                    (getString(R.string.label_read_downloaded_price) + book.getBookDownPrice());
                            // The download price uses the same five-character label offset, and
                            // the whole price after it is red.
                            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor
                                            (BookDetailActivity.this, R.color.colorRed)),
                                    5, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            ((TextView) findViewById(R.id.tv_price_download)).setText(ssb);
                            //简介
                            ssb = new SpannableStringBuilder(getString(R.string.label_blurb) + book.getBookIntroduction());
                            // Bolds the first five characters, the blurb label, and leaves the
                            // introduction plain.
                            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            blurbTv.setText(ssb);
                            // Checks the ellipsis count of the last laid-out line; a non-zero
                            // count means the clamped blurb was cut, so the show-more button is
                            // made visible. Otherwise its visibility stays as the layout sets it.
                            if (blurbTv.getLayout().getEllipsisCount(blurbTv.getLineCount() - 1) > 0)
                                showMoreBtn.setVisibility(View.VISIBLE);
                            //作者_2
                            ((TextView) findViewById(R.id.tv_author_2)).setText
                                    (textWithLabel(R.string.label_author, book.getAuthor()));
                            //ISBN
                            ((TextView) findViewById(R.id.tv_isbn)).setText
                                    (textWithLabel(R.string.label_isbn, book.getIsbn()));
                            //出版社
                            ((TextView) findViewById(R.id.tv_publishing_house)).setText
                                    (textWithLabel(R.string.label_publishing_house, book.getPublishingHouse()));
                            //分类
                            ((TextView) findViewById(R.id.tv_classification)).setText
                                    (textWithLabel(R.string.label_classification, book.getTypeName()));
                            //出版日期
                            ((TextView) findViewById(R.id.tv_publishing_date)).setText
                                    (formatDate(book.getPublishDate()));
                            //页数
                            String pageNumber = getString(R.string.label_page_number) +
                                    book.getPageCount() + getString(R.string.page_unit);
                            ((TextView) findViewById(R.id.tv_page_number)).setText(pageNumber);
                            //相关图书
                            RecyclerView relatedBookRv = findViewById(R.id.rv_related_books);
                            relatedBookRv.setLayoutManager(new LinearLayoutManager(BookDetailActivity.this,
                                    RecyclerView.HORIZONTAL, false));
                            // The related books come from the second model-array entry; tapping
                            // one calls onBookClick on this activity.
                            relatedBookRv.setAdapter(new BookWithNameAdapter(
                                    responseEntity.getModelArray()[1].getDatas(Book.class), BookDetailActivity.this));

                            // Runs only after `book` is set, because checkFavorState reads its id.
                            checkFavorState();
                        }
                    }
                });
    }

    /**
     * Joins the label string with the content into a plain String, so any spans on the content are
     * dropped; a null content gives the label followed by "null".
     */
    private CharSequence textWithLabel(int labelId, CharSequence content) {
        return getString(labelId) + content;
    }

    /**
     * Expects a millisecond timestamp as a numeric string. BigDecimal also accepts exponent forms:
     * "1.5E12" becomes "1500000000000" and is formatted as yyyy-MM-dd in the default locale and
     * time zone. A fractional value such as "1.5" makes parseLong throw, and null or non-numeric
     * input throws in the BigDecimal constructor; any exception leaves just the label.
     */
    private String formatDate(String dateStr) {
        String result;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            BigDecimal bd = new BigDecimal(dateStr);
            long timestamp = Long.parseLong(bd.toPlainString());
            // DateFormat.format given a Long treats it as epoch milliseconds.
            result = getString(R.string.label_publishing_date) + sdf.format(timestamp);
        } catch (Exception e) {
            result = getString(R.string.label_publishing_date);
        }
        return result;
    }

    /**
     * Queries the server only when signed in; a status of 1 sets the favorite tag and icon. This
     * method never clears them.
     */
    private void checkFavorState() {
        if (User.getInstance().isSignedIn()) {
            RetrofitHelper.create(PersonalResourceRequest.class)
                    .getFavorState(new RequestEntity.Builder()
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setResourceId(book.getId()).build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                            Other other = responseEntity.getData(Other.class);
                            if (other != null && other.getStatus() == 1) {
                                // The tag is the local favorite flag: true means favorited and
                                // null means not; addToFavor flips it.
                                favorIb.setTag(true);
                                favorIb.setImageResource(R.drawable.ic_favorite_s);
                            }
                        }
                    });
        }
    }

    /**
     * Needs a loaded book and a login. No request code is passed here, so onActivityResult has no
     * branch that retries favoriting after a login.
     */
    private void addToFavor() {
        if (book != null && PubMethods.checkLoginState(this))
            RetrofitHelper.create(PersonalResourceRequest.class)
                    .addToFavor(new RequestEntity.Builder()
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setResourceId(book.getId())
                            .setResourceTypeId(Constants.ResourceType.BOOK.getValue())
                            .setSource("yywz").build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                            Toast.makeText(BookDetailActivity.this, responseEntity.getMsg(), Toast.LENGTH_SHORT).show();

                            // After a correct response the local flag toggles and the icon follows
                            // it: null becomes true with ic_favorite_s, and true becomes null with
                            // ic_favorite_u.
                            favorIb.setTag(favorIb.getTag() == null ? true : null);
                            favorIb.setImageResource(favorIb.getTag() == null ? R.drawable.ic_favorite_u:R.drawable.ic_favorite_s);
                        }
                    });
    }

    /**
     * Shows a two-item chooser; the tapped position sets the cart entry's type: 0 for online, 1
     * for download.
     */
    private void addToCart() {
        if (book != null && PubMethods.checkLoginState(this, REQUEST_LOGIN_FOR_ADD_TO_CART))
            new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.text_read_online),
                    getString(R.string.text_read_downloaded)}, (DialogInterface dialogInterface, int position) -> {
                // Adds one copy of the book by its server id, tagged as a book resource, using the
                // type picked in the chooser.
                RetrofitHelper.create(PersonalResourceRequest.class)
                        .addToCart(
                                new RequestEntity.Builder()
                                        .setUserId(User.getInstance().getUserId())
                                        .setToken(User.getInstance().getToken())
                                        .setProId(book.getId())
                                        .setProCount("1")
                                        .setSource("yywz")
                                        .setResourceType(Constants.ResourceType.BOOK.getValue())
                                        .setResourceTypeSpec(position == 0 ?
                                                Constants.ResourceTypeSpec.ONLINE.getValue() : Constants.ResourceTypeSpec.DOWNLOAD.getValue())
                                        .build().toEncodedString()
                        ).enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this, true) {
                    @Override
                    public boolean onResponseWrong(int status, String msg) {
                        // For a wrong status, 4 offers to open the cart, 3 offers to return to
                        // MainActivity, and any other status shows the server message as a toast;
                        // every branch returns true.
                        if (status == 4)
                            new AlertDialog.Builder(BookDetailActivity.this).setMessage(msg)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                        startActivity(new Intent(BookDetailActivity.this, CartActivity.class));
                                    }).show();
                        else if (status == 3)
                            new AlertDialog.Builder(BookDetailActivity.this).setMessage(msg)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                        // CLEAR_TOP with SINGLE_TOP reuses an existing
                                        // MainActivity in the task and removes the activities
                                        // above it. The static tab index is set before the intent
                                        // starts, and this screen then finishes.
                                        Intent intent = new Intent(BookDetailActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        MainActivity.targetTabIndex = 1;
                                        startActivity(intent);
                                        finish();
                                    }).show();
                        else Toast.makeText(BookDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                        // On success the server message asks whether to go to the cart; cancel
                        // leaves the user on this screen.
                        new AlertDialog.Builder(BookDetailActivity.this).setMessage(responseEntity.getMsg())
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                                    startActivity(new Intent(BookDetailActivity.this, CartActivity.class));
                                }).show();
                    }
                });
            }).show();
    }

    /**
     * Needs a loaded book and a login; after a login, onActivityResult calls this method again.
     */
    private void readOnline() {
        if (book != null && PubMethods.checkLoginState(this, REQUEST_LOGIN_FOR_READ)) {
            Intent intent = new Intent(this, ReadBookActivity.class);
            intent.putExtra("readParams", new ReadParams
                    (book.getBookId(), book.getId(), book.getBookName().toString()
                            , Constants.ResourceTypeSpec.ONLINE.getValue()));
            startActivity(intent);
        }
    }

    /**
     * First asks whether the download version has been bought. If not, it offers to add the
     * download version to the cart. If so, it reads the locally stored chapters: with none it
     * starts the download service, otherwise it opens the local copy in download mode.
     */
    private void download() {
        if (book != null && PubMethods.checkLoginState(this))
            RetrofitHelper.create(PersonalResourceRequest.class)
                    .isBought(new RequestEntity.Builder()
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setProId(book.getId())
                            .setType(Constants.ResourceTypeSpec.DOWNLOAD.getValue()).build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this, true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                            // Any status other than 1 takes the purchase-prompt path.
                            if (responseEntity.getData(Other.class).getStatus() != 1) {
                                new AlertDialog.Builder(BookDetailActivity.this).setMessage(R.string.prompt_buy_first)
                                        .setNegativeButton(R.string.cancel, null)
                                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                                            RetrofitHelper.create(PersonalResourceRequest.class)
                                                    .addToCart(new RequestEntity.Builder()
                                                            .setUserId(User.getInstance().getUserId())
                                                            .setToken(User.getInstance().getToken())
                                                            .setProId(book.getId())
                                                            .setProCount("1")
                                                            .setSource("yywz")
                                                            .setResourceType(Constants.ResourceType.BOOK.getValue())
                                                            .setResourceTypeSpec(Constants.ResourceTypeSpec.DOWNLOAD.getValue())
                                                            .build().toEncodedString()
                                                    ).enqueue(new RetrofitHelper.ResponseRightCallback<Object>(BookDetailActivity.this, true) {
                                                @Override
                                                public boolean onResponseWrong(int status, String msg) {
                                                    // Same status handling as in addToCart, except that
                                                    // statuses 4 and 3 show fixed resource messages
                                                    // instead of the server text.
                                                    if (status == 4)
                                                        new AlertDialog.Builder(BookDetailActivity.this).setMessage(R.string.already_in_cart)
                                                                .setNegativeButton(R.string.cancel, null)
                                                                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                                                    startActivity(new Intent(BookDetailActivity.this, CartActivity.class));
                                                                }).show();
                                                    else if (status == 3)
                                                        new AlertDialog.Builder(BookDetailActivity.this).setMessage(R.string.already_bought)
                                                                .setNegativeButton(R.string.cancel, null)
                                                                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                                                    Intent intent = new Intent(BookDetailActivity.this, MainActivity.class);
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                    MainActivity.targetTabIndex = 1;
                                                                    startActivity(intent);
                                                                    finish();
                                                                }).show();
                                                    else Toast.makeText(BookDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                    return true;
                                                }

                                                @Override
                                                public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                                                    new AlertDialog.Builder(BookDetailActivity.this).setMessage(R.string.added_to_cart)
                                                            .setNegativeButton(R.string.cancel, null)
                                                            .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                                                startActivity(new Intent(BookDetailActivity.this, CartActivity.class));
                                                            }).show();
                                                }
                                            });
                                        }).show();
                            } else {
                                // Chapters are looked up by getBookId, the same key the service
                                // receives and the receiver matches; the database is closed right
                                // after reading.
                                DBHelper dbHelper = new DBHelper(BookDetailActivity.this);
                                ArrayList<BookContent> bookContents = dbHelper.getChapterContents(book.getBookId());
                                dbHelper.closeDb();
                                if (bookContents.isEmpty()) {
                                    // Starts the service with both identifiers, and progress comes
                                    // back through progressReceiver. Each tap while no chapters
                                    // are stored starts the service again.
                                    Intent intent = new Intent(BookDetailActivity.this, DownloadBookService.class);
                                    intent.putExtra("bookId", book.getBookId());
                                    intent.putExtra("proId", book.getId());
                                    startService(intent);
                                } else {
                                    // Chapters already stored locally open directly in the reader
                                    // in download mode.
                                    Intent intent = new Intent(BookDetailActivity.this, ReadBookActivity.class);
                                    intent.putExtra("readParams", new ReadParams
                                            (book.getBookId(), book.getId(), book.getBookName().toString(), Constants.ResourceTypeSpec.DOWNLOAD.getValue()));
                                    startActivity(intent);
                                }
                            }
                        }
                    });
    }

}
