/*
 * Builds the home page screen and sends every tap on it to another activity. onCreateView inflates
 * the layout, makes this fragment the click listener for the header and section buttons, and
 * starts one asynchronous request per section. Each success callback fills its view, mostly by
 * attaching an adapter that calls back into the on...Click methods, which open a detail screen
 * with the item id as an extra. The scan button runs a chain: checkPermission, then
 * onRequestPermissionsResult if a prompt was needed, then the capture activity, then
 * onActivityResult, which may detour through login and keeps the result in scannedContent. A
 * scroll listener fades in the top bar's background as the page scrolls.
 */
package com.jr.bookstore.main;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.client.android.CaptureActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.book.BookListActivity;
import com.jr.bookstore.book.BookStoreActivity;
import com.jr.bookstore.book.BookWithNameAdapter;
import com.jr.bookstore.book.StandardDetailActivity;
import com.jr.bookstore.custom.AdPagerView;
import com.jr.bookstore.img_video.ImageAdapter;
import com.jr.bookstore.img_video.ImageListActivity;
import com.jr.bookstore.img_video.VideoAdapter;
import com.jr.bookstore.img_video.VideoListActivity;
import com.jr.bookstore.img_video.ViewImageActivity;
import com.jr.bookstore.img_video.ViewVideoActivity;
import com.jr.bookstore.information.InformationActivity;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.Image;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.SpecialTopic;
import com.jr.bookstore.model.Specialist;
import com.jr.bookstore.model.Video;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.PubMethods;
import com.jr.bookstore.pub.SearchActivity;
import com.jr.bookstore.pub.WebActivity;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.ImageAndVideoRequest;
import com.jr.bookstore.request.OtherRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialTopicRequest;
import com.jr.bookstore.request.SpecialistRequest;
import com.jr.bookstore.special_topic.SpecialTopicActivity;
import com.jr.bookstore.special_topic.SpecialTopicListActivity;
import com.jr.bookstore.special_topic.TopicNameAdapter;
import com.jr.bookstore.specialist.SpecialistActivity;
import com.jr.bookstore.specialist.SpecialistAdapter;
import com.jr.bookstore.specialist.SpecialistDetailActivity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * Implements the click callbacks of all five item adapters itself, so every adapter built below is
 * handed this fragment as its listener.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener,
        ImageAdapter.OnImageClickListener,
        VideoAdapter.OnVideoClickListener,
        BookWithNameAdapter.OnBookClickListener,
        TopicNameAdapter.OnTopicClickListener,
        SpecialistAdapter.OnSpecialistClickListener {
    /**
     * Request code for the capture activity. It shares the value 77 with PERMISSION_REQUEST
     * without clashing, because activity results and permission results arrive in separate
     * callbacks.
     */
    private static final int REQUEST_SCAN = 77;
    /**
     * Request code passed to PubMethods.checkLoginState; a successful result under this code
     * resumes handling of the stored scan.
     */
    private static final int REQUEST_LOGIN = 777;
    private static final int PERMISSION_REQUEST = 77;

    /**
     * Top bar whose background alpha the scroll listener sets. It is assigned in onCreateView
     * before the listener is attached, so the listener never sees it unassigned.
     */
    private View topLo;
    /**
     * Last scan result, kept across the login detour so the REQUEST_LOGIN branch of
     * onActivityResult can still process it.
     */
    private String scannedContent;

    /**
     * Maps vertical scroll to the top bar's opacity over the first 400 pixels of scrolling.
     */
    private NestedScrollView.OnScrollChangeListener onScrollChangeListener
            = new NestedScrollView.OnScrollChangeListener() {
        private int alpha;

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // Linear ramp capped at fully opaque: scrollY 0 gives 0, scrollY 200 gives (int)(0.5 ×
            // 255) = 127, and anything past 400 gives 255.
            alpha = scrollY > 400 ? 0xff : (int) (scrollY / 400f * 0xff);
            if (alpha <= 0xff)
                topLo.setBackgroundColor(Color.argb(alpha, 6, 174, 195));
        }
    };

    public HomePageFragment() {
    }

    /**
     * Inflates the layout, wires the listeners and starts every section's load. The loads finish
     * later in their callbacks, so the lists in the returned view have no adapter until their
     * responses arrive.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page, container, false);
        topLo = view.findViewById(R.id.lo_top);
        NestedScrollView scrollView = view.findViewById(R.id.scroll_view);
        // Attached only after topLo is assigned, so the first scroll event already has a view to
        // tint.
        scrollView.setOnScrollChangeListener(onScrollChangeListener);

        view.findViewById(R.id.btn_scan).setOnClickListener(this);
        view.findViewById(R.id.btn_search).setOnClickListener(this);
        view.findViewById(R.id.btn_special_topic).setOnClickListener(this);
        view.findViewById(R.id.btn_specialist).setOnClickListener(this);
        view.findViewById(R.id.btn_information).setOnClickListener(this);
        view.findViewById(R.id.btn_bookstore).setOnClickListener(this);
        view.findViewById(R.id.btn_recommended_special).setOnClickListener(this);
        view.findViewById(R.id.btn_recommended_hot).setOnClickListener(this);
        view.findViewById(R.id.btn_special_topic_library).setOnClickListener(this);
        view.findViewById(R.id.btn_specialist_and_writer).setOnClickListener(this);
        view.findViewById(R.id.btn_image_list).setOnClickListener(this);
        view.findViewById(R.id.btn_video_list).setOnClickListener(this);

        // The pager is passed to the request so its callback can fill it; nothing is set on it
        // here.
        AdPagerView adPagerView = view.findViewById(R.id.ad_page_view);
        getAdData(adPagerView);

        RecyclerView rvRecommendedSpecial = view.findViewById(R.id.rv_recommended_special);
        // Each list gets its layout manager now and its adapter only when its response comes in.
        // The recommended, specialist and image rows scroll horizontally; topics and videos use
        // two-column grids.
        rvRecommendedSpecial.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        getRecommendedSpecial(rvRecommendedSpecial);

        RecyclerView rvRecommendedHot = view.findViewById(R.id.rv_recommended_hot);
        rvRecommendedHot.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        getRecommendedHot(rvRecommendedHot);

        RecyclerView rvSpecialTopicLibrary = view.findViewById(R.id.rv_special_topic_library);
        rvSpecialTopicLibrary.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        getSpecialTopicLibrary(rvSpecialTopicLibrary);

        RecyclerView rvSpecialistAndWriter = view.findViewById(R.id.rv_specialist_and_writer);
        rvSpecialistAndWriter.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        getSpecialistAndWriter(rvSpecialistAndWriter);

        RecyclerView rvImageList = view.findViewById(R.id.rv_image_list);
        rvImageList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        getImages(rvImageList);

        RecyclerView rvVideoList = view.findViewById(R.id.rv_video_list);
        rvVideoList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        getVideos(rvVideoList);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Two pairs of buttons lead to the same screen: btn_special_topic and
        // btn_special_topic_library both open the topic list, and btn_specialist and
        // btn_specialist_and_writer both open the specialist list.
        switch (v.getId()) {
            case R.id.btn_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.btn_scan:
                // Scanning does not start here directly; checkPermission decides whether a
                // permission prompt comes first.
                checkPermission();
                break;
            case R.id.btn_specialist:
                startActivity(new Intent(getActivity(), SpecialistActivity.class));
                break;
            case R.id.btn_special_topic:
                startActivity(new Intent(getActivity(), SpecialTopicListActivity.class));
                break;
            case R.id.btn_information:
                startActivity(new Intent(getActivity(), InformationActivity.class));
                break;
            case R.id.btn_bookstore:
                startActivity(new Intent(getActivity(), BookStoreActivity.class));
                break;
            case R.id.btn_recommended_special:
                Intent specialIntent = new Intent(getActivity(), BookListActivity.class);
                // Both recommendation buttons open the same list activity and differ only in the
                // "type" extra: TYPE_HOME_PAGE_SPECIAL here and TYPE_HOME_PAGE_HOT below.
                specialIntent.putExtra("type", BookListActivity.TYPE_HOME_PAGE_SPECIAL);
                startActivity(specialIntent);
                break;
            case R.id.btn_recommended_hot:
                Intent hotIntent = new Intent(getActivity(), BookListActivity.class);
                hotIntent.putExtra("type", BookListActivity.TYPE_HOME_PAGE_HOT);
                startActivity(hotIntent);
                break;
            case R.id.btn_special_topic_library:
                startActivity(new Intent(getActivity(), SpecialTopicListActivity.class));
                break;
            case R.id.btn_specialist_and_writer:
                startActivity(new Intent(getActivity(), SpecialistActivity.class));
                break;
            case R.id.btn_image_list:
                startActivity(new Intent(getActivity(), ImageListActivity.class));
                break;
            case R.id.btn_video_list:
                startActivity(new Intent(getActivity(), VideoListActivity.class));
                break;
        }
    }

    /**
     * Second half of the scan flow. It is reached from the capture activity and, when a login was
     * needed, again from the login screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Login came back successful, so the scan stored earlier in scannedContent is processed
        // now; without that field this branch would have nothing to act on.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            PubMethods.checkScannedContent(getActivity(), scannedContent);
        } else if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
            // Stored before the login check, so the content survives a round trip through
            // REQUEST_LOGIN.
            scannedContent = data.getStringExtra("resultContent");
            // Processes the scan at once only when checkLoginState returns true; otherwise
            // handling waits for the REQUEST_LOGIN result handled above.
            if (PubMethods.checkLoginState(getActivity(), REQUEST_LOGIN)) {
                PubMethods.checkScannedContent(getActivity(), scannedContent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // Only index 1 is checked, which is CAMERA in the array checkPermission requests, so a
            // location denial alone still lets the scan start. Fewer than two results, as when the
            // prompt is interrupted and the array comes back empty, counts as a denial.
            if (grantResults.length < 2 || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.prompt_permission_denied)
                        .setPositiveButton(R.string.ok, null).show();
            } else {
                // Same launch as at the end of checkPermission, reached only after the prompt was
                // answered with camera granted.
                startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_SCAN);
            }
        }
    }

    /**
     * Starts the scanner directly when no permission is missing; otherwise it asks for permissions
     * and leaves the launch to onRequestPermissionsResult.
     */
    private void checkPermission() {
        // Below API 23, permissions are granted at install time, so the whole check is skipped and
        // the scanner starts.
        if (Build.VERSION.SDK_INT >= 23) {
            // 请求权限
            String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA};

            // The first missing permission triggers a request for the whole array and then
            // returns, so the scanner does not start before the user answers.
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(getActivity(), perm)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, PERMISSION_REQUEST);
                    return;
                }
            }
        }
        startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_SCAN);
    }

    /**
     * Loads the banner ads and feeds their image URLs to the pager; a tap opens the matching ad's
     * link in WebActivity.
     */
    private void getAdData(final AdPagerView adPagerView) {
        RetrofitHelper.create(OtherRequest.class).getAds().enqueue(new RetrofitHelper.ResponseRightCallback<Other>() {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                final ArrayList<Other> list = responseEntity.getDatas(Other.class);
                // An absent or empty list leaves the pager untouched and registers no click
                // listener.
                if (list == null || list.isEmpty())
                    return;
                // urls is built in list order, so a pager position indexes the same entry in list;
                // the click listener relies on that when it reads getLink().
                String[] urls = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    urls[i] = list.get(i).getImgUrl();
                }
                adPagerView.setData(urls);
                adPagerView.setOnItemClickListener((position, imageUrl) -> {
                    Intent intent = new Intent(HomePageFragment.this.getActivity(), WebActivity.class);
                    // For example, a tap on the third banner arrives as position 2 and opens
                    // list.get(2).getLink().
                    intent.putExtra("url", list.get(position).getLink());
                    HomePageFragment.this.startActivity(intent);
                });
            }
        });
    }

    /**
     * Requests page 1 with 8 recommended special books and shows them through a
     * BookWithNameAdapter whose clicks come back to onBookClick.
     */
    private void getRecommendedSpecial(final RecyclerView recyclerView) {
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setPageIndex(1)
                .setPageSize(8).build();
        RetrofitHelper.create(BookRequest.class)
                .getRecommendedSpecial(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        ArrayList<Book> list = responseEntity.getDatas(Book.class);
                        // The adapter is created inside the callback, so the row has no adapter
                        // until the response arrives.
                        recyclerView.setAdapter(new BookWithNameAdapter(list, HomePageFragment.this));
                    }
                });
    }

    /**
     * Works like getRecommendedSpecial but calls getRecommendedHot; both ask for page 1 with 8
     * items and route clicks to onBookClick.
     */
    private void getRecommendedHot(final RecyclerView recyclerView) {
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setPageIndex(1)
                .setPageSize(8).build();
        RetrofitHelper.create(BookRequest.class)
                .getRecommendedHot(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        ArrayList<Book> list = responseEntity.getDatas(Book.class);
                        recyclerView.setAdapter(new BookWithNameAdapter(list, HomePageFragment.this));
                    }
                });
    }

    /**
     * Loads page 1 with 4 topics for the two-column grid; clicks reach onTopicClick.
     */
    private void getSpecialTopicLibrary(final RecyclerView recyclerView) {
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setPageIndex(1)
                .setPageSize(4).build();
        RetrofitHelper.create(SpecialTopicRequest.class)
                .getSpecialTopics(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialTopic>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialTopic> responseEntity) {
                        ArrayList<SpecialTopic> list = responseEntity.getDatas(SpecialTopic.class);
                        recyclerView.setAdapter(new TopicNameAdapter(list, HomePageFragment.this));
                    }
                });
    }

    /**
     * Loads page 1 with 8 specialists for the horizontal row; clicks reach onSpecialistClick.
     */
    private void getSpecialistAndWriter(final RecyclerView recyclerView) {
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setPageIndex(1)
                .setPageSize(8).build();
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialist(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Specialist>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Specialist> responseEntity) {
                        ArrayList<Specialist> list = responseEntity.getDatas(Specialist.class);
                        recyclerView.setAdapter(new SpecialistAdapter(list, HomePageFragment.this));
                    }
                });
    }

    /**
     * Loads page 1 with 4 images for the horizontal row; clicks reach onImageClick.
     */
    private void getImages(final RecyclerView recyclerView) {
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setPageIndex(1)
                .setPageSize(4).build();
        RetrofitHelper.create(ImageAndVideoRequest.class)
                .getImages(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Image>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Image> responseEntity) {
                        ArrayList<Image> list = responseEntity.getDatas(Image.class);
                        recyclerView.setAdapter(new ImageAdapter(list, HomePageFragment.this));
                    }
                });
    }

    /**
     * Loads page 1 with 4 videos for the two-column grid; clicks reach onVideoClick.
     */
    private void getVideos(final RecyclerView recyclerView) {
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setPageIndex(1)
                .setPageSize(4).build();
        RetrofitHelper.create(ImageAndVideoRequest.class)
                .getVideos(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Video>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Video> responseEntity) {
                        ArrayList<Video> list = responseEntity.getDatas(Video.class);
                        recyclerView.setAdapter(new VideoAdapter(1, list, HomePageFragment.this));
                    }
                });
    }


    @Override
    public void onBookClick(Book book) {
        // Books whose classify equals the STANDARD resource type open the standard detail screen,
        // and all others open the book detail screen. TextUtils.equals compares without throwing
        // when the classify is null. Both screens get the id under the key "id".
        if (TextUtils.equals(book.getBookClassify(), Constants.ResourceType.STANDARD.getValue()) ) {
            Intent intent = new Intent(getActivity(), StandardDetailActivity.class);
            intent.putExtra("id", book.getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("id", book.getId());
            startActivity(intent);
        }
    }

    /**
     * Extra keys differ by screen: "topicId" here, "id" for specialists and books, and "imageId"
     * and "videoId" for media. A receiving activity that read a different key would get no id.
     */
    @Override
    public void onTopicClick(SpecialTopic topic) {
        Intent intent = new Intent(getActivity(), SpecialTopicActivity.class);
        intent.putExtra("topicId", topic.getId());
        startActivity(intent);
    }

    @Override
    public void onSpecialistClick(Specialist specialist) {
        Intent intent = new Intent(getActivity(), SpecialistDetailActivity.class);
        intent.putExtra("id", specialist.getId());
        startActivity(intent);
    }

    @Override
    public void onImageClick(Image image) {
        Intent intent = new Intent(getActivity(), ViewImageActivity.class);
        intent.putExtra("imageId", image.getId());
        startActivity(intent);
    }

    @Override
    public void onVideoClick(Video video) {
        Intent intent = new Intent(getActivity(), ViewVideoActivity.class);
        intent.putExtra("videoId", video.getId());
        startActivity(intent);
    }
}
