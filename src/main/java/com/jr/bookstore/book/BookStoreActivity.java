/*
 * Builds the bookstore landing screen: a top bar that fades in as the page scrolls, an ad
 * carousel, and three preview sections for discounted, recommended and periodical books. Each of
 * these is filled by its own request started from onCreate. Section buttons open BookListActivity
 * with the matching type, and tapping a book opens a standard or book detail screen. The scan
 * button runs a chain across callbacks. checkPermission may request location and camera, and
 * onRequestPermissionsResult starts the scanner. onActivityResult then keeps the scanned text and
 * checks it once the user is logged in, going through the login request first if needed.
 */
package com.jr.bookstore.book;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.AdPagerView;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.PubMethods;
import com.jr.bookstore.pub.SearchActivity;
import com.jr.bookstore.pub.WebActivity;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.OtherRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class BookStoreActivity extends BaseActivity implements View.OnClickListener, BookWithNameAndAuthorAdapter.OnBookClickListener, DiscountBookHAdapter.OnBookClickListener, CompactBookAdapter.OnBookClickListener {
    /**
     * PERMISSION_REQUEST and REQUEST_SCAN share a value. They are told apart by which callback
     * receives them: permission results arrive in onRequestPermissionsResult and activity results
     * in onActivityResult.
     */
    private static final int PERMISSION_REQUEST = 77, REQUEST_LOGIN = 777, REQUEST_SCAN = 77;

    /**
     * Top bar whose background alpha follows the scroll position.
     */
    private View topLo;
    /**
     * Holds the scanned text across the login round trip, so a scan made while logged out is still
     * checked after login returns.
     */
    private String scannedContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_store);

        ////////// 顶部导航栏
        topLo = findViewById(R.id.lo_top);
        NestedScrollView scrollView = findViewById(R.id.scroll_view);
        scrollView.setOnScrollChangeListener(onScrollChangeListener);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);

        ////////// 图书轮播
        AdPagerView adPagerView = findViewById(R.id.ad_page_view);
        // The loads below run independently. Each section's RecyclerView gets its layout manager
        // and adapter only when its own response arrives, so a request that never succeeds leaves
        // that section without an adapter.
        getAdData(adPagerView);

        ////////// 今日特惠
        findViewById(R.id.btn_discount).setOnClickListener(this);
        findViewById(R.id.btn_discount2).setOnClickListener(this);
        getDiscountData();

        ////////// 编辑推荐
        findViewById(R.id.btn_recommended).setOnClickListener(this);
        findViewById(R.id.btn_recommended2).setOnClickListener(this);
        getRecommendedData();

        ////////// 新刊好书
        findViewById(R.id.btn_new).setOnClickListener(this);
        findViewById(R.id.btn_new2).setOnClickListener(this);
        getNewData();


        ////////// 全部分类
        findViewById(R.id.btn_all_classification).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each section has two buttons that open the same full-list type. The scan button goes
        // through the permission check rather than straight to the scanner.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.btn_all_classification:
                startActivity(new Intent(this, BookClassificationActivity.class));
                break;
            case R.id.btn_scan:
                checkPermission();
                break;
            case R.id.btn_discount:
            case R.id.btn_discount2:
                Intent discountIntent = new Intent(this, BookListActivity.class);
                discountIntent.putExtra(BookListActivity.EXTRA_BYTE_TYPE, BookListActivity.TYPE_AT_DISCOUNT);
                startActivity(discountIntent);
                break;
            case R.id.btn_recommended:
            case R.id.btn_recommended2:
                Intent recommendedIntent = new Intent(this, BookListActivity.class);
                recommendedIntent.putExtra(BookListActivity.EXTRA_BYTE_TYPE, BookListActivity.TYPE_RECOMMEND);
                startActivity(recommendedIntent);
                break;
            case R.id.btn_new:
            case R.id.btn_new2:
                Intent newBooksIntent = new Intent(this, BookListActivity.class);
                newBooksIntent.putExtra(BookListActivity.EXTRA_BYTE_TYPE, BookListActivity.TYPE_NEW);
                startActivity(newBooksIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. If login is cancelled, the stored scannedContent stays
        // unchecked until the next scan overwrites it.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            //check again after logged in
            PubMethods.checkScannedContent(this, scannedContent);
        } else if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
            // The scanner returns its text under the key resultContent. It is stored before the
            // login check so that the REQUEST_LOGIN branch above can use it later.
            scannedContent = data.getStringExtra("resultContent");
            // When checkLoginState returns false, nothing is checked here; the check instead
            // happens in the REQUEST_LOGIN branch if login ends with RESULT_OK.
            if (PubMethods.checkLoginState(this, REQUEST_LOGIN)) {
                PubMethods.checkScannedContent(this, scannedContent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // Index 1 is CAMERA, following the order of the array in checkPermission. The location
            // result is not consulted, so reordering that array changes which permission decides.
            // An interrupted request delivers empty arrays and counts as denied.
            if (grantResults.length < 2 || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this).setMessage(R.string.prompt_permission_denied).setPositiveButton(R.string.ok, null).show();
            } else {
                startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_SCAN);
            }
        }
    }

    private void checkPermission() {
        // Runtime permissions apply from API 23; on older versions the scanner starts directly
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//版本在23及以上则请求权限
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
            for (String p : permissions) {
                // If either of the two permissions is missing, both are requested together and the
                // method returns. The scanner is then started from onRequestPermissionsResult once
                // camera is granted.
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, PERMISSION_REQUEST);
                    return;
                }
            }
        }

        // Reached on versions below API 23, or when both permissions are already granted.
        startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_SCAN);
    }


    /**
     * Same routing as the list screen: standard-classified books open StandardDetailActivity and
     * all others open BookDetailActivity, each with the book id under "id".
     */
    @Override
    public void onBookClick(Book book) {
        //goto proper page according to type
        if (TextUtils.equals(book.getBookClassify(), Constants.ResourceType.STANDARD.getValue())) {
            Intent intent = new Intent(this, StandardDetailActivity.class);
            intent.putExtra("id", book.getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("id", book.getId());
            startActivity(intent);
        }
    }

    private NestedScrollView.OnScrollChangeListener onScrollChangeListener = new NestedScrollView.OnScrollChangeListener() {
        // Recomputed from scratch on every scroll event; nothing carries over between calls.
        private int alpha;

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // The top bar fades in with scrolling: scrollY 200 gives alpha 127, and 400 or more gives
            // 255.
            alpha = scrollY > 400 ? 255 : (int) (scrollY / 400f * 255f);
            if (alpha <= 255) {
                // Only the alpha varies with scrolling; the RGB components stay fixed.
                topLo.setBackgroundColor(Color.argb(alpha, 6, 174, 195));
            }
        }
    };

    /**
     * Leaves the pager untouched if the list is null or empty.
     */
    private void getAdData(final AdPagerView adPagerView) {
        RetrofitHelper.create(OtherRequest.class).getAds().enqueue(new RetrofitHelper.ResponseRightCallback<Other>() {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                final ArrayList<Other> list = responseEntity.getDatas(Other.class);
                if (list != null && !list.isEmpty()) {
                    // URLs are built in list order, so the pager position passed to the click
                    // listener indexes the same entry, and that entry's link opens in WebActivity.
                    String[] urls = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        urls[i] = list.get(i).getImgUrl();
                    }
                    adPagerView.setData(urls);
                    adPagerView.setOnItemClickListener((position, url) -> {
                        Intent intent = new Intent(BookStoreActivity.this, WebActivity.class);
                        intent.putExtra("url", list.get(position).getLink());
                        startActivity(intent);
                    });
                }
            }
        });
    }

    private void getDiscountData() {
        // Requests the first page of eight discounted books, shown as a horizontal row in
        // rv_today_s_special_2.
        RequestEntity requestEntity = new RequestEntity.Builder().setIsDiscount("1")
                .setPageIndex(1).setPageSize(8).build();
        RetrofitHelper.create(BookRequest.class).getBooks(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        ArrayList<Book> list = responseEntity.getDatas(Book.class);
                        RecyclerView recyclerView = findViewById(R.id.rv_today_s_special_2);
                        recyclerView.setLayoutManager(new LinearLayoutManager(BookStoreActivity.this, LinearLayoutManager.HORIZONTAL, false));
                        recyclerView.setAdapter(new DiscountBookHAdapter(list, BookStoreActivity.this));
                    }
                });
    }

    private void getRecommendedData() {
        // Requests the first page of six recommended books, shown in a three-column grid in
        // rv_new_books.
        RequestEntity requestEntity = new RequestEntity.Builder().setIsRecommend("1")
                .setPageIndex(1).setPageSize(6).build();
        RetrofitHelper.create(BookRequest.class).getBooks(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        ArrayList<Book> list = responseEntity.getDatas(Book.class);
                        RecyclerView recyclerView = findViewById(R.id.rv_new_books);
                        recyclerView.setLayoutManager(new GridLayoutManager(BookStoreActivity.this, 3));
                        recyclerView.setAdapter(new BookWithNameAndAuthorAdapter(list, BookStoreActivity.this));
                    }
                });
    }

    private void getNewData() {
        // Requests the first page of six books filtered only by the periodical flag, shown in a
        // three-column grid in rv_read_new. The full list opened by btn_new also sets the new-book
        // flag.
        RequestEntity requestEntity = new RequestEntity.Builder().setIsPeriodical("1")
                .setPageIndex(1).setPageSize(6).build();
        RetrofitHelper.create(BookRequest.class).getBooks(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        ArrayList<Book> list = responseEntity.getDatas(Book.class);
                        RecyclerView recyclerView = findViewById(R.id.rv_read_new);
                        recyclerView.setLayoutManager(new GridLayoutManager(BookStoreActivity.this, 3));
                        recyclerView.setAdapter(new CompactBookAdapter(list, BookStoreActivity.this));
                    }
                });
    }
}
