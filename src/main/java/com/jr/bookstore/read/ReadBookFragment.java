/*
 * Shows a book one page at a time as bitmaps drawn by ReadManager, using three stacked page slots
 * that hold the previous, current and next page, and turns pages by tap or drag in one of five
 * styles chosen in Settings. Before a jump or first display, chapter text is filled for the target
 * chapter and its neighbours from ReadManager's memory, then the local database cache, then the
 * network. A loading dialog is held while text is fetched, and onTouch drops touches while it
 * exists. Touches go first to ReadManager, with coordinates shifted into page-content space, for
 * text selection, and then to a GestureDetector for taps and drags. Page turns finish in
 * resetText, which refreshes all three slots and reports the new position to OnReadListener, and
 * for unpurchased books paging past the end offers to add the book to the cart.
 */
package com.jr.bookstore.read;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadingDialog;
import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.model.BookContent;
import com.jr.bookstore.model.Chapter;
import com.jr.bookstore.model.ReadParams;
import com.jr.bookstore.personal_resource.CartActivity;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.Tools;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.read.core.Element;
import com.jr.bookstore.read.core.ImageElm;
import com.jr.bookstore.read.core.Renderer;
import com.jr.bookstore.read.core.WordElm;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.DBHelper;
import com.jr.bookstore.util.RetrofitHelper;

import java.io.File;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the root view's touch listener and as ReadManager's click listener. newInstance puts
 * only readParams into the arguments bundle, so dbHelper and onReadListener exist only in the
 * fields it sets directly.
 */
public class ReadBookFragment extends Fragment implements View.OnTouchListener, Renderer.OnReadClickListener {
    /**
     * When true, every single tap is reported as a center click and drags are ignored.
     */
    private boolean onSetting;
    private ReadParams readParams;
    /**
     * Null until initBookFromContents receives a non-empty chapter list. onTouch checks for null,
     * but the paging and settings methods assume it is already set.
     */
    private ReadManager readManager;
    private float density;
    private int screenW;
    private int screenH;
    /**
     * offsetX and offsetY are the distance from the root view's origin to the page content.
     * onTouch subtracts them before ReadManager sees a touch, and the popup placement adds offsetY
     * back.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Set by the first onScroll of a drag and cleared on release in checkTouchUp, or in onTouch
     * when a loading dialog drops the touch.
     */
    private boolean scrolling;
    /**
     * Horizontal distance from the down event to the latest move, in raw screen pixels. A positive
     * value means the finger moved right, which every drag method reads as a turn to the previous
     * page.
     */
    private float scrollDistance;
    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes onTouch return true for ACTION_DOWN, which
            // the view needs in order to keep receiving the move and up events of the gesture.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The screen is split into thirds using integer division. With screenW 1080 the center
            // band is 360 < x < 720, x < 360 turns back, and x >= 720 turns forward. A tap exactly
            // at x = 360 falls to the else branch and, because it is not < 360, turns forward.
            if (onSetting || e.getX() > screenW / 3 && e.getX() < screenW / 3 * 2) {
                if (onReadListener != null) {
                    onReadListener.onCenterClick();
                }
            } else {
                // The turn happens now only when the neighbouring chapter's text is already in
                // memory. Otherwise checkOnlineCache starts a fetch, returns false, and performs
                // this same turn itself once the text has arrived.
                if (checkChapterStateAndOnlineCache(e.getX() < screenW / 3)) {
                    startTurnPage(e.getX() < screenW / 3);
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // scrollDistance is measured from the gesture's first down event, not from the
            // previous move, so each preview positions the pages absolutely.
            if (!onSetting && e2 != null && e1 != null) {
                scrollDistance = e2.getRawX() - e1.getRawX();
                // The readiness check runs only on the first move of a drag. Once scrolling is
                // set, later moves go straight to the style's preview.
                if (scrolling || checkChapterStateAndOnlineCache(scrollDistance > 0)) {
                    scrolling = true;
                    // PAGE_STYLE_NONE has no case here, so nothing moves while dragging. The turn
                    // for that style happens on release in checkTouchUp.
                    switch (Settings.getInstance().getPageStyle()) {
                        case Settings.PAGE_STYLE_SLIDE://滑动
                            pageScrollSlide(false);
                            break;
                        case Settings.PAGE_STYLE_TRANSLATION://平移
                            pageScrollTranslation(false);
                            break;
                        case Settings.PAGE_STYLE_TURN://翻转
                            pageScrollTurn(false);
                            break;
                        case Settings.PAGE_STYLE_CLIP://覆盖
                            pageScrollClip(false);
                            break;
                    }
                } else {
                    // When the check has started a fetch, scrolling is still set so that the check
                    // is not repeated. No preview is drawn here, and onTouch then drops moves
                    // while the loading dialog is up.
                    scrolling = true;
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * readParams travels in the arguments bundle. dbHelper and the listener are assigned straight
     * to fields, so a fragment recreated by the system from its arguments has neither.
     */
    public static ReadBookFragment newInstance(DBHelper dbHelper, ReadParams readParams, OnReadListener onReadListener) {
        Bundle args = new Bundle();
        args.putParcelable("readParams", readParams);
        ReadBookFragment fragment = new ReadBookFragment();
        fragment.setArguments(args);
        fragment.dbHelper = dbHelper;
        fragment.onReadListener = onReadListener;
        return fragment;
    }

    /**
     * Non-null while a loading dialog is shown. It doubles as the busy flag checked by onTouch,
     * preChapter and nextChapter.
     */
    private LoadingDialog loadingDialog;
    private DBHelper dbHelper;
    private View nightModeMask;
    private OnReadListener onReadListener;
    private ImageView toolIv;
    private PopupWindow popupWindow;
    /**
     * Holds the most recent selection. The copy button's listener is created only once, with the
     * popup, so it reads this field rather than capturing a list.
     */
    private ArrayList<Element> selectedElements;
    /**
     * Measured once, when the popup is first inflated, and reused for every later placement.
     */
    private int popupWidth = 0;
    private int popupHeight = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zzz_fragment_read_book, container, false);

        readParams = getArguments().getParcelable("readParams");
        onSetting = false;
        nightModeMask = v.findViewById(R.id.v_night_mode_mask);
        // Slot 0 holds the previous page, slot 1 the current page and slot 2 the next page. The
        // drag and animation code relies on slot 0 drawing above slot 1, and slot 1 above slot 2.
        pageArray = new PageItem[]{
                new PageItem(v.findViewById(R.id.tv_page_top_0), v.findViewById(R.id.iv_page_0), v.findViewById(R.id.tv_page_cnt_0), v.findViewById(R.id.lo_page_0)),
                new PageItem(v.findViewById(R.id.tv_page_top_1), v.findViewById(R.id.iv_page_1), v.findViewById(R.id.tv_page_cnt_1), v.findViewById(R.id.lo_page_1)),
                new PageItem(v.findViewById(R.id.tv_page_top_2), v.findViewById(R.id.iv_page_2), v.findViewById(R.id.tv_page_cnt_2), v.findViewById(R.id.lo_page_2)),
        };
        if (Settings.getInstance().isNightMode()) {
            nightModeMask.setVisibility(View.VISIBLE);
        }
        toolIv = v.findViewById(R.id.iv_tool);
        // offsetX is the start padding of the page container. Touches on the root view are shifted
        // by this amount so they line up with the bitmap.
        offsetX = ((LinearLayout) toolIv.getParent()).getPaddingStart();
        TextView toolPageTv = v.findViewById(R.id.tv_page_top_tool);
        final LinearLayout.LayoutParams toolPageLp = (LinearLayout.LayoutParams) toolPageTv.getLayoutParams();
        // The title's height is zero before layout, so offsetY is computed in a posted runnable.
        // For example, a title 40 px tall with 8 px top and bottom margins gives an offsetY of 56.
        toolPageTv.post(() -> offsetY = toolPageTv.getHeight() + toolPageLp.topMargin + toolPageLp.bottomMargin);

        gestureDetector = new GestureDetector(getActivity(), onGestureListener);
        v.setOnTouchListener(this);
        // The full display width and height drive the tap zones, drag ratios, image scaling and
        // popup placement. density converts the stored text size to pixels.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenW = displayMetrics.widthPixels;
        screenH = displayMetrics.heightPixels;
        density = displayMetrics.density;
        // Loading is deferred with post so that it runs after the views, including toolIv which is
        // handed to ReadManager, have been attached and laid out.
        toolIv.post(this::initBook);

        return v;
    }

    /**
     * Chooses between local and online chapter contents and passes the list to
     * initBookFromContents. It does nothing if the fragment is no longer visible when the posted
     * call runs.
     */
    private void initBook() {
        if (!isVisible()) {
            return;
        }
        final ArrayList<BookContent> localList;
        // Without a dbHelper the list is empty, so the book is always fetched online.
        if (null == dbHelper) {
            localList = new ArrayList<>();
        } else {
            localList = dbHelper.getChapterContents(readParams.getId());
        }
        //直接从本地获取数据
        if (readParams.isPurchased() && !localList.isEmpty()) {
            // Stored contents are used only for purchased books that have entries in the database.
            // Every other case goes to the server.
            initBookFromContents(localList);
        } else {
            // The request uses page size 9999 so that the whole table of contents arrives in one
            // response.
            showLoading();
            //请求在线阅读数据
            RetrofitHelper.create(BookRequest.class)
                    .getBookContentsAfterSignedIn(new RequestEntity.Builder()
                            .setBookId(readParams.getId())
                            .setProId(readParams.getProId())
                            .setType(readParams.getType())
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setPageIndex(0)
                            .setPageSize(9999)
                            .build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<BookContent>(getActivity()) {
                        @Override
                        public void onResponseWrongOrError(String msg) {
                            // Any error while fetching the contents closes the reading screen.
                            getActivity().finish();
                        }

                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<BookContent> responseEntity) {
                            // The dialog is dismissed before initBookFromContents, which then
                            // shows a new one for the chapter loading step.
                            dismissLoading();
                            initBookFromContents(responseEntity.getDatas(BookContent.class));
                        }
                    });
        }
    }

    /**
     * Builds ReadManager over the chapter list, applies colours and text size, picks the starting
     * chapter, fills it with its neighbours, and then shows the first page.
     */
    private void initBookFromContents(ArrayList<BookContent> list) {
        if (list != null && !list.isEmpty()) {
            showLoading();
            // ReadManager receives toolIv, getBitmap as its image getter, and this fragment as its
            // click and selection listener.
            readManager = new ReadManager(toolIv, list, this::getBitmap, this);
            int textSize = Settings.getInstance().getTextSize();
            int bgColor = Settings.getInstance().getBgColor();
            for (PageItem pi : pageArray) {
                // Night mode overrides the saved background with dark gray and the text with light
                // gray.
                pi.parentLayout.setBackgroundColor(Settings.getInstance().isNightMode() ? Color.DKGRAY : bgColor);
                // The readManager text colour and text size are set inside the per-slot loop, so
                // each is applied three times with the same value.
                readManager.setTextColor(Settings.getInstance().isNightMode() ? Color.LTGRAY : ContextCompat.getColor(getActivity(), R.color.read_text_color), true);
                pi.titleTv.setTextColor(Settings.getInstance().isNightMode() ? Color.LTGRAY : ContextCompat.getColor(getActivity(), R.color.read_text_color));
                if (textSize > 0) {
                    // The stored size is in dp. For example, a size of 18 at density 3.0 becomes
                    // 54 px.
                    readManager.setTextSize((int) (density * textSize), true);
                }
            }

            // A target chapter id that resolves to a valid index wins. Otherwise, for purchased
            // books, the saved progress is mapped to a chapter, and unpurchased books start from
            // position 0.
            final int targetChapterIndex = readManager.getChapterIndex(readParams.getTargetChapterId(), -1);
            // dbHelper is dereferenced here for purchased books without a null check.
            final float progress = readParams.isPurchased() ? dbHelper.getBookProgress(readParams.getId()) : 0;
            int chapterIndex = targetChapterIndex < 0 ? readManager.positionToChapterIndex(progress) : targetChapterIndex;
            // Navigation waits until the chosen chapter and its neighbours are filled. It uses
            // toChapter for a target chapter, jump for saved progress above 0, and chapter 0
            // otherwise.
            fillChapterTextWithCache(() -> {
                dismissLoading();
                if (targetChapterIndex >= 0) {
                    toChapter(targetChapterIndex);
                } else if (progress > 0) {
                    jump(progress);
                } else {
                    toChapter(0);
                }
            }, chapterIndex);
        } else {
            // An empty or null contents list closes the screen with a message.
            Toast.makeText(getActivity(), "图书没有目录", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Picks the chapter window to fill around the target. With a max index of 9, target 0 fills 0
     * and 1, target 9 fills 8 and 9, and target 4 fills 3, 4 and 5.
     */
    private void fillChapterTextWithCache(FillChapterTextCallback fillChapterTextCallback, int targetChapterIndex) {
        if (targetChapterIndex == 0) {
            //章节首
            fillChapterText(fillChapterTextCallback, targetChapterIndex, targetChapterIndex + 1);
        } else if (targetChapterIndex >= readManager.getMaxChapterIndex()) {
            //章节尾
            fillChapterText(fillChapterTextCallback, targetChapterIndex - 1, targetChapterIndex);
        } else {
            //章节中
            fillChapterText(fillChapterTextCallback, targetChapterIndex - 1, targetChapterIndex, targetChapterIndex + 1);
        }
    }

    /**
     * Makes sure each listed chapter's text is in ReadManager and calls the callback once every
     * listed index has been accounted for. Memory hits count at once, the database cache fills
     * asynchronously through readManager, and the rest are fetched from the network.
     */
    private void fillChapterText(FillChapterTextCallback fillChapterTextCallback, int... chapterIndexArray) {
        final ArrayList<Integer> idxList = new ArrayList<>();
        // A one-element array is used so the lambdas and anonymous callbacks can increment a
        // shared counter. The test is >= the number of requested indexes, so the callback fires
        // once the last one is counted.
        final int[] cnt = {0};
        for (int i : chapterIndexArray) {
            // Only chapters that ReadManager reports as empty are loaded. Chapters already in
            // memory count as done immediately.
            if (readManager.emptyChapter(i)) { //内存缓存没有数据
                //从本地缓存获取
                String chapterCache = dbHelper.getChapterCache(readParams.getId(), readManager.getChapterId(i));
                // A database miss adds the index to the network list, which is processed after
                // this loop.
                if (TextUtils.isEmpty(chapterCache)) {
                    idxList.add(i);
                } else {
                    Log.i("在线阅读获取章节内容===>>", "章节索引:" + i + "--有本地缓存");
                    readManager.fillChapterText(i, chapterCache, () -> {
                        if (++cnt[0] >= chapterIndexArray.length && fillChapterTextCallback != null) {
                            fillChapterTextCallback.filled();
                        }
                    });
                }
            } else {
                Log.i("在线阅读获取章节内容===>>", "章节索引:" + i + "--有内存缓存");
                if (++cnt[0] >= chapterIndexArray.length && fillChapterTextCallback != null) {
                    fillChapterTextCallback.filled();
                }
            }
        }
        if (!idxList.isEmpty()) {
            for (int chapterIndex : idxList) {
                final String chapterId = readManager.getChapterId(chapterIndex);
                RetrofitHelper.create(BookRequest.class)
                        .getChapter(new RequestEntity.Builder()
                                .setChapterId(chapterId)
                                .setPageIndex(1)
                                .setPageSize(9999)
                                .build().toEncodedString())
                        .enqueue(new RetrofitHelper.ResponseRightCallback<Chapter>() {
                            @Override
                            public void onResponseWrongOrError(String msg) {
                                // If the fragment is no longer visible when a request fails, the
                                // counter is not incremented, so the callback never fires for this
                                // batch.
                                if (isVisible()) {
                                    Toast.makeText(getActivity(), R.string.prompt_get_chapter_content_failed, Toast.LENGTH_SHORT).show();
                                    if (++cnt[0] >= chapterIndexArray.length && fillChapterTextCallback != null) {
                                        fillChapterTextCallback.filled();
                                    }
                                }
                            }

                            @Override
                            public void onResponseRight(@NonNull ResponseEntity<Chapter> responseEntity) {
                                if (isVisible()) {
                                    final Chapter c = responseEntity.getData(Chapter.class);
                                    // A successful response without chapter text closes the
                                    // reading screen instead of counting the chapter.
                                    if (c == null || TextUtils.isEmpty(c.getContent())) {
                                        Toast.makeText(getActivity(), R.string.prompt_get_chapter_content_failed, Toast.LENGTH_SHORT).show();
                                        getActivity().finish();
                                    } else {
                                        readManager.fillChapterText(chapterIndex, c.getContent(), () -> {
                                            if (++cnt[0] >= chapterIndexArray.length && fillChapterTextCallback != null) {
                                                fillChapterTextCallback.filled();
                                            }
                                        });
                                        // The text is written to the database after it is handed
                                        // to ReadManager, so later openings of this chapter take
                                        // the local cache path.
                                        dbHelper.insertChapterCache(readParams.getId(), chapterId, c.getContent());
                                    }
                                }
                            }
                        });
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates are shifted into page-content space for ReadManager's own hit testing, such
        // as text selection.
        event.offsetLocation(-offsetX, -offsetY);
        // While a loading dialog is held, no touch is consumed. This blocks page turns until the
        // chapter text being fetched has arrived. A drag that started the fetch ends here, as the
        // fetch turns the page itself.
        if (loadingDialog != null) {
            // While a loading dialog exists, every touch is returned unconsumed and any drag in
            // progress is forgotten. A fetch started by a drag performs the turn itself when it
            // finishes.
            scrolling = false;
            return false;
        }
        // An event that ReadManager consumes never reaches the GestureDetector, so it cannot also
        // turn a page.
        if (readManager != null && readManager.onTouchEvent(event)) {
            return true;
        }
        // The shift is undone because the tap zones and drag distances use screen coordinates.
        event.offsetLocation(offsetX, offsetY);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The release is handled before the detector runs so that a finished drag completes
            // its page turn.
            checkTouchUp();
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * An unknown id resolves to index -1, which is passed on unchanged.
     */
    public void jump(String chapterId) {
        toChapter(readManager.getChapterIndex(chapterId, -1));
    }

    /**
     * Shows the page at a book-wide position, the same kind of value that onPageChange reports.
     * ReadManager's jump runs only after the surrounding chapters are filled, and on the UI thread
     * because the fill callback may arrive from another thread.
     */
    public void jump(float position) {
        showLoading();
        // checkChapterState always returns true, so this branch always runs.
        if (checkChapterState(readManager.positionToChapterIndex(position))) {
            fillChapterTextWithCache(() -> {
                if (isVisible()) {
                    getActivity().runOnUiThread(() -> {
                        resetText(readManager.jump(position));
                        dismissLoading();
                    });
                }
            }, readManager.positionToChapterIndex(position));

        }
    }

    /**
     * Same flow as jump(float), but it opens the given chapter at its start through
     * readManager.toChapter.
     */
    private void toChapter(int chapterIndex) {
        showLoading();
        if (checkChapterState(chapterIndex)) {
            fillChapterTextWithCache(() -> {
                if (isVisible()) {
                    getActivity().runOnUiThread(() -> {
                        resetText(readManager.toChapter(chapterIndex));
                        dismissLoading();
                    });
                }
            }, chapterIndex);
        }
    }

    /**
     * Moves to the previous chapter at once and then prefetches the chapter before it in the
     * background, without turning. It is ignored while loading and shows a message at the first
     * chapter.
     */
    public void preChapter() {
        if (loadingDialog != null) {
            return;
        }
        if (readManager.firstChapter()) {
            Toast.makeText(getActivity(), R.string.prompt_no_pre_chapter, Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkChapterState(readManager.curChapterIndex() - 1)) {
            showLoading();
            // A null page leaves the slots unchanged, but the loading dialog is still dismissed
            // and the prefetch still runs.
            Bitmap page = readManager.preChapter();
            if (page != null) {
                resetText(page);
            }
            dismissLoading();
            // Type -1 checks only the chapter before the new current one, and false means the
            // prefetch will not turn the page when it completes.
            checkOnlineCache(-1, false);
        }
    }

    /**
     * Moves to the next chapter or, at the last chapter, either shows a message for purchased
     * books or offers to add the book to the cart.
     */
    public void nextChapter() {
        if (loadingDialog != null) {
            return;
        }
        if (readManager.lastChapter()) {
            if (readParams.isPurchased()) {
                Toast.makeText(getActivity(), R.string.prompt_no_next_chapter, Toast.LENGTH_SHORT).show();
                return;
            }
            //加入购物车
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.prompt_no_next_chapter_buy_tip)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // The cart request names this book's product id with a count of 1 and
                        // marks the resource as an online book.
                        RetrofitHelper.create(PersonalResourceRequest.class)
                                .addToCart(new RequestEntity.Builder()
                                        .setUserId(User.getInstance().getUserId())
                                        .setToken(User.getInstance().getToken())
                                        .setProId(readParams.getProId())
                                        .setProCount("1")
                                        .setSource("yywz")
                                        .setResourceType(Constants.ResourceType.BOOK.getValue())
                                        .setResourceTypeSpec(Constants.ResourceTypeSpec.ONLINE.getValue())
                                        .build().toEncodedString())
                                .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(getActivity(), true) {
                                    @Override
                                    public boolean onResponseWrong(int status, String msg) {
                                        if (isVisible()) {
                                            // Status 4 offers to open the cart, status 3 offers to
                                            // return to MainActivity on tab index 1, and any other
                                            // status is shown as a toast.
                                            if (status == 4) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(msg)
                                                        .setNegativeButton(R.string.cancel, null)
                                                        .setPositiveButton(R.string.ok, (dialog, which) -> startActivity(new Intent(getActivity(), CartActivity.class)))
                                                        .show();
                                            } else if (status == 3) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(msg)
                                                        .setNegativeButton(R.string.cancel, null)
                                                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                                                            Intent intent = new Intent(getActivity(), MainActivity.class);
                                                            // CLEAR_TOP together with SINGLE_TOP brings an
                                                            // existing MainActivity to the front, closing the
                                                            // activities above it, instead of stacking a new
                                                            // instance.
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            MainActivity.targetTabIndex = 1;
                                                            startActivity(intent);
                                                            getActivity().finish();
                                                        })
                                                        .show();
                                            } else {
                                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        return true;
                                    }

                                    @Override
                                    public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                                        if (isVisible()) {
                                            // On success the server's message is shown with an
                                            // option to open the cart.
                                            new AlertDialog.Builder(getActivity())
                                                    .setMessage(responseEntity.getMsg())
                                                    .setNegativeButton(R.string.cancel, null)
                                                    .setPositiveButton(R.string.ok, (dialog, which) -> startActivity(new Intent(getActivity(), CartActivity.class)))
                                                    .show();
                                        }
                                    }
                                });
                    })
                    .show();
        } else {
            // The next chapter is rendered, and then the chapter after it is prefetched in the
            // background without a turn.
            if (checkChapterState(readManager.curChapterIndex() + 1)) {
                showLoading();
                Bitmap page = readManager.nextChapter();
                if (page != null) {
                    resetText(page);
                }
                dismissLoading();
                checkOnlineCache(1, false);
            }
        }
    }

    /**
     * The previous and next slots are filled from ReadManager's cache.
     */
    private void resetText(Bitmap cur) {
        resetText(null, cur, null);
    }

    /**
     * Refreshes all three slots from ReadManager after a turn, jump or setting change. A non-null
     * pre or next is used as given, so a slot that has just been animated keeps its bitmap and is
     * not refilled from the cache.
     */
    private void resetText(Bitmap pre, Bitmap cur, Bitmap next) {
        if (pre == null) {
            pre = readManager.preCachePage();
        }
        if (next == null) {
            next = readManager.nextCachePage();
        }
        pageArray[1].setText(cur);
        // Slot 0 stays hidden between turns and is made visible only by a drag preview or a turn
        // animation.
        pageArray[0].parentLayout.setVisibility(View.GONE);
        pageArray[0].setText(pre);
        pageArray[2].setText(next);
        // Every translation, rotation and clip left by a drag or animation is cleared, so each
        // slot sits flat in place again.
        pageStyleReset();
        pageArray[1].setTitle(readManager.getCurChapterName());
        pageArray[0].setTitle(readManager.getPreCachePageChapterName());
        pageArray[2].setTitle(readManager.getNextCachePageChapterName());
        pageArray[1].setPageCnt(readManager.getCurPageCnt());
        pageArray[0].setPageCnt(readManager.getPreCachePageCnt());
        pageArray[2].setPageCnt(readManager.getNextCachePageCnt());
        if (onReadListener != null) {
            // The listener gets the position after the turn, the same value that jump(float)
            // accepts.
            onReadListener.onPageChange(readManager.getCurPosition());
        }
    }

    /**
     * Every chapter is reported as readable, so the branch that each caller guards with this check
     * always runs.
     */
    private boolean checkChapterState(int chapterIndex) {
        return true;
    }

    /**
     * Decides whether a turn in the given direction can happen now. It returns true within a
     * chapter, and at a chapter edge it returns false when the neighbouring chapter must first be
     * fetched. For example, on the last page of chapter 4 with chapter 5 not loaded, checkType is
     * 1, a fetch starts, and false is returned.
     */
    private boolean checkChapterStateAndOnlineCache(boolean prePage) {
        final int checkType;
        if (prePage && readManager.firstPageInCurChapter()) {
            checkType = -1;
        } else if (!prePage && readManager.lastPageInCurChapter()) {
            checkType = 1;
        } else {
            checkType = 0;
        }
        // The chapter checks run only when the turn would cross into another chapter.
        return checkType == 0 || (checkChapterState(readManager.checkChapterIndexWhenPageChange(checkType < 0)) && checkOnlineCache(checkType, true));
    }

    /**
     * Loads the chapter after the current one for a type of 0 or more, and the chapter before it
     * for a type of 0 or less. It returns false if either load was started. With turnPage true,
     * the finished load redraws the current page so its neighbour cache includes the new chapter,
     * and then performs the pending turn.
     */
    private boolean checkOnlineCache(int onlineReadType, boolean turnPage) {
        boolean contentOk = true;
        if (onlineReadType >= 0) {
            // Nothing is fetched past the last chapter or for a chapter that already has text.
            if (!readManager.lastChapter() && readManager.emptyChapter(readManager.curChapterIndex() + 1)) {
                contentOk = false;
                showLoading();
                fillChapterText(() -> getActivity().runOnUiThread(() -> {
                    if (turnPage) {
                        resetText(readManager.curPage());
                        startTurnPage(false);
                    }
                    dismissLoading();
                }), readManager.curChapterIndex() + 1);
            }
        }
        if (onlineReadType <= 0) {
            if (!readManager.firstChapter() && readManager.emptyChapter(readManager.curChapterIndex() - 1)) {
                contentOk = false;
                showLoading();
                fillChapterText(() -> getActivity().runOnUiThread(() -> {
                    if (turnPage) {
                        resetText(readManager.curPage());
                        startTurnPage(true);
                    }
                    dismissLoading();
                }), readManager.curChapterIndex() - 1);
            }
        }
        return contentOk;
    }

    public void setOnSetting(boolean onSetting) {
        this.onSetting = onSetting;
    }

    /**
     * Sizes of 0 or below are ignored. The size is converted from dp to px, as in
     * initBookFromContents, and the current page is redrawn with the new layout.
     */
    public void setTextSize(int textSize) {
        if (textSize > 0) {
            showLoading();
            readManager.setTextSize((int) (density * textSize), false);
            resetText(readManager.curPage());
            dismissLoading();
        }
    }

    /**
     * Applies a day background with the default text colour and hides the night mask. Settings is
     * not written here.
     */
    public void setBgColor(@ColorInt int bgColor) {
        for (PageItem pi : pageArray) {
            pi.parentLayout.setBackgroundColor(bgColor);
            readManager.setTextColor(ContextCompat.getColor(getActivity(), R.color.read_text_color), false);
            pi.titleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.read_text_color));
        }
        nightModeMask.setVisibility(View.GONE);
        resetText(readManager.curPage());
    }

    /**
     * Switches every slot to a dark gray background with light gray text and shows the night mask.
     * Settings is not written here.
     */
    public void nightMode() {
        for (PageItem pi : pageArray) {
            pi.parentLayout.setBackgroundColor(Color.DKGRAY);
            readManager.setTextColor(Color.LTGRAY, false);
            pi.titleTv.setTextColor(Color.LTGRAY);
        }
        nightModeMask.setVisibility(View.VISIBLE);
        resetText(readManager.curPage());
    }

    /**
     * At most one dialog exists at a time. None is created while the fragment is not visible, in
     * which case touches are not blocked. The callback handed to the dialog finishes the activity.
     */
    private void showLoading() {
        if (loadingDialog == null && isVisible()) {
            loadingDialog = LoadingDialog.show(getFragmentManager(), () -> getActivity().finish());
        }
    }

    /**
     * The field is cleared even when the fragment is not visible, so the busy state always ends
     * here.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            if (isVisible()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Clears every transform that the four drag styles can leave on any slot, so the next drag
     * starts from the flat state that the previews test for.
     */
    private void pageStyleReset() {
        if (pageArray[0].parentLayout.getTranslationX() != 0) {
            pageArray[0].parentLayout.setTranslationX(0);
        }
        if (pageArray[0].parentLayout.getRotationY() != 0) {
            pageArray[0].parentLayout.setRotationY(0);
        }
        if (pageArray[0].parentLayout.getClipBounds() != null) {
            pageArray[0].parentLayout.setClipBounds(null);
        }
        if (pageArray[1].parentLayout.getTranslationX() != 0) {
            pageArray[1].parentLayout.setTranslationX(0);
        }
        if (pageArray[1].parentLayout.getRotationY() != 0) {
            pageArray[1].parentLayout.setRotationY(0);
        }
        if (pageArray[1].parentLayout.getClipBounds() != null) {
            pageArray[1].parentLayout.setClipBounds(null);
        }
        if (pageArray[2].parentLayout.getTranslationX() != 0) {
            pageArray[2].parentLayout.setTranslationX(0);
        }
        if (pageArray[2].parentLayout.getRotationY() != 0) {
            pageArray[2].parentLayout.setRotationY(0);
        }
        if (pageArray[2].parentLayout.getClipBounds() != null) {
            pageArray[2].parentLayout.setClipBounds(null);
        }
    }

    /**
     * Finishes a drag on release. PAGE_STYLE_NONE has no drag preview, so it simply turns in the
     * drag direction. The other styles animate from wherever the drag left the pages.
     */
    private void checkTouchUp() {
        if (scrolling) {
            // Cleared first, so the next gesture starts again with the readiness check in
            // onScroll.
            scrolling = false;
            switch (Settings.getInstance().getPageStyle()) {
                case Settings.PAGE_STYLE_NONE://无
                    startTurnPage(scrollDistance > 0);
                    break;
                case Settings.PAGE_STYLE_SLIDE://滑动
                    pageScrollSlide(true);
                    break;
                case Settings.PAGE_STYLE_TRANSLATION://平移
                    pageScrollTranslation(true);
                    break;
                case Settings.PAGE_STYLE_TURN://翻转
                    pageScrollTurn(true);
                    break;
                case Settings.PAGE_STYLE_CLIP://覆盖
                    pageScrollClip(true);
                    break;
            }
        }
    }

    /**
     * Advances ReadManager by one page and shows the result with the current page style. Going
     * back from the first page shows a message. Going forward from the last page shows a message
     * for purchased books or offers to add the book to the cart.
     */
    private void startTurnPage(boolean prePage) {
        Bitmap page;
        if (prePage) {
            if (readManager.firstPage()) {
                Toast.makeText(getActivity(), R.string.prompt_no_pre_page, Toast.LENGTH_SHORT).show();
                return;
            }
            // prePage and nextPage move ReadManager's position before any animation starts, so the
            // end actions read the new page through curPage.
            page = readManager.prePage();
            if (page == null) {
                return;
            }
        } else {
            if (readManager.lastPage()) {
                if (readParams.isPurchased()) {
                    Toast.makeText(getActivity(), R.string.prompt_no_next_page, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same cart offer and status handling as in nextChapter.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.prompt_no_next_chapter_buy_tip)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            //加入购物车
                            RetrofitHelper.create(PersonalResourceRequest.class)
                                    .addToCart(new RequestEntity.Builder()
                                            .setUserId(User.getInstance().getUserId())
                                            .setToken(User.getInstance().getToken())
                                            .setProId(readParams.getProId())
                                            .setProCount("1")
                                            .setSource("yywz")
                                            .setResourceType(Constants.ResourceType.BOOK.getValue())
                                            .setResourceTypeSpec(Constants.ResourceTypeSpec.ONLINE.getValue())
                                            .build().toEncodedString())
                                    .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(getActivity(), true) {
                                        @Override
                                        public boolean onResponseWrong(int status, String msg) {
                                            if (isVisible()) {
                                                if (status == 4) {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setMessage(msg)
                                                            .setNegativeButton(R.string.cancel, null)
                                                            .setPositiveButton(R.string.ok, (dialog, which) -> startActivity(new Intent(getActivity(), CartActivity.class)))
                                                            .show();
                                                } else if (status == 3) {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setMessage(msg)
                                                            .setNegativeButton(R.string.cancel, null)
                                                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                MainActivity.targetTabIndex = 1;
                                                                startActivity(intent);
                                                                getActivity().finish();
                                                            })
                                                            .show();
                                                } else {
                                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            return true;
                                        }

                                        @Override
                                        public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                                            if (isVisible()) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(responseEntity.getMsg())
                                                        .setNegativeButton(R.string.cancel, null)
                                                        .setPositiveButton(R.string.ok, (dialog, which) -> startActivity(new Intent(getActivity(), CartActivity.class)))
                                                        .show();
                                            }
                                        }
                                    });
                        })
                        .show();
                return;
            }
            page = readManager.nextPage();
            if (page == null) {
                return;
            }
        }
        // ReadManager has already moved at this point, even if the fragment is hidden and nothing
        // is drawn.
        if (isVisible()) {
            switch (Settings.getInstance().getPageStyle()) {
                case Settings.PAGE_STYLE_NONE://无
                    // With no style, the slots are simply refreshed with the new current page.
                    resetText(readManager.curPage());
                    break;
                case Settings.PAGE_STYLE_SLIDE://滑动
                    pageAnimationSlide(prePage, page);
                    break;
                case Settings.PAGE_STYLE_TRANSLATION://平移
                    pageAnimationTranslation(prePage, page);
                    break;
                case Settings.PAGE_STYLE_TURN://翻转
                    pageAnimationTurn(prePage, page);
                    break;
                case Settings.PAGE_STYLE_CLIP://覆盖
                    pageAnimationClip(prePage, page);
                    break;
            }
        }
    }

    /**
     * Slide style: the previous page slides in from the left over the current page, or the current
     * page slides off to the left to uncover the next page. Any release completes the turn in the
     * drag direction, whatever the distance.
     */
    private void pageScrollSlide(boolean touchUp) {
        final boolean prePage = scrollDistance > 0;
        if (touchUp) {
            startTurnPage(prePage);
        } else {
            if (prePage) {
                // A translation of 0 marks the first move of the drag, which loads the cached
                // previous page into slot 0. If the cache has no page, nothing moves and the next
                // move tries again.
                if (pageArray[0].parentLayout.getTranslationX() == 0) {
                    Bitmap page = readManager.preCachePage();
                    if (page != null) {
                        pageArray[0].setText(page);
                        // Slot 0 starts one screen width to the left and follows the finger. With
                        // screenW 1080 and a drag of 300, it sits at -780, so its right 300 px
                        // show.
                        pageArray[0].parentLayout.setTranslationX(scrollDistance - screenW);
                        pageArray[0].parentLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    pageArray[0].parentLayout.setTranslationX(scrollDistance - screenW);
                }
            } else {
                if (pageArray[1].parentLayout.getTranslationX() == 0) {
                    Bitmap page = readManager.nextCachePage();
                    if (page != null) {
                        pageArray[2].setText(page);
                        pageArray[2].parentLayout.setVisibility(View.VISIBLE);
                        // The current page follows the finger. For example, a drag of -300 shifts
                        // it 300 px left and uncovers the next page beneath it.
                        pageArray[1].parentLayout.setTranslationX(scrollDistance);
                    }
                } else {
                    pageArray[1].parentLayout.setTranslationX(scrollDistance);
                }
            }
        }
    }

    /**
     * Animates a slide turn from wherever the drag left the pages. A tap has no drag state, so
     * slot 0 is first placed fully off screen on the left.
     */
    private void pageAnimationSlide(boolean prePage, Bitmap page) {
        if (prePage) {
            if (pageArray[0].parentLayout.getTranslationX() == 0) {
                pageArray[0].parentLayout.setTranslationX(-screenW);
            }
            pageArray[0].setText(page);
            pageArray[0].parentLayout.setVisibility(View.VISIBLE);
            // The end action refreshes the slots, which also clears the translation.
            pageArray[0].parentLayout.animate().withEndAction(() -> resetText(page, readManager.curPage(), null)).translationX(0);
        } else {
            pageArray[2].setText(page);
            pageArray[2].parentLayout.setVisibility(View.VISIBLE);
            // The current page leaves to the left, uncovering slot 2, which already shows the new
            // page.
            pageArray[1].parentLayout.animate().withEndAction(() -> resetText(null, readManager.curPage(), page)).translationX(-screenW);
        }
    }

    /**
     * Translation style: the current page and its neighbour move together, one screen width apart.
     * Any release completes the turn.
     */
    private void pageScrollTranslation(boolean touchUp) {
        final boolean prePage = scrollDistance > 0;
        if (touchUp) {
            startTurnPage(prePage);
        } else {
            if (prePage) {
                // On the first move only slot 0 is placed. Slot 1 starts following from the next
                // move.
                if (pageArray[0].parentLayout.getTranslationX() == 0) {
                    Bitmap page = readManager.preCachePage();
                    if (page != null) {
                        pageArray[0].setText(page);
                        pageArray[0].parentLayout.setTranslationX(scrollDistance - screenW);
                        pageArray[0].parentLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    pageArray[0].parentLayout.setTranslationX(scrollDistance - screenW);
                    pageArray[1].parentLayout.setTranslationX(scrollDistance);
                }
            } else {
                if (pageArray[1].parentLayout.getTranslationX() == 0) {
                    Bitmap page = readManager.nextCachePage();
                    if (page != null) {
                        pageArray[2].setText(page);
                        pageArray[2].parentLayout.setVisibility(View.VISIBLE);
                        pageArray[1].parentLayout.setTranslationX(scrollDistance);
                        // The next page trails the current one by one screen width. For example,
                        // with screenW 1080 and a drag of -300, slot 1 is at -300 and slot 2 at
                        // 780.
                        pageArray[2].parentLayout.setTranslationX(scrollDistance + screenW);
                    }
                } else {
                    pageArray[1].parentLayout.setTranslationX(scrollDistance);
                    pageArray[2].parentLayout.setTranslationX(scrollDistance + screenW);
                }
            }
        }
    }

    /**
     * Animates both pages to their end positions. The end action is attached to slot 1's animation
     * only.
     */
    private void pageAnimationTranslation(boolean prePage, Bitmap page) {
        if (prePage) {
            if (pageArray[0].parentLayout.getTranslationX() == 0) {
                pageArray[0].parentLayout.setTranslationX(-screenW);
            }
            pageArray[0].setText(page);
            pageArray[0].parentLayout.setVisibility(View.VISIBLE);
            pageArray[0].parentLayout.animate().translationX(0);
            pageArray[1].parentLayout.animate().withEndAction(() -> resetText(page, readManager.curPage(), null)).translationX(screenW);
        } else {
            pageArray[1].parentLayout.animate().withEndAction(() -> resetText(null, readManager.curPage(), page)).translationX(-screenW);
            // A tap leaves slot 2 at 0, so it is first moved one screen width to the right before
            // sliding in.
            if (pageArray[2].parentLayout.getTranslationX() == 0) {
                pageArray[2].parentLayout.setTranslationX(screenW);
            }
            pageArray[2].setText(page);
            pageArray[2].parentLayout.setVisibility(View.VISIBLE);
            pageArray[2].parentLayout.animate().translationX(0);
        }
    }

    /**
     * Turn style: slots rotate about their left edge, using the pivot set in PageItem. The
     * previous page swings in from edge-on, and the current page swings away to uncover the next
     * one.
     */
    private void pageScrollTurn(boolean touchUp) {
        final boolean prePage = scrollDistance > 0;
        if (touchUp) {
            startTurnPage(prePage);
        } else {
            if (prePage) {
                if (pageArray[0].parentLayout.getRotationY() == 0) {
                    Bitmap page = readManager.preCachePage();
                    if (page != null) {
                        pageArray[0].setText(page);
                        // The angle goes from -90 at no drag to 0 at a full-width drag. For
                        // example, a drag of 540 on a 1080 screen gives (1 - 0.5) * -90 = -45.
                        pageArray[0].parentLayout.setRotationY((1 - scrollDistance / screenW) * -90);
                        pageArray[0].parentLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    pageArray[0].parentLayout.setRotationY((1 - scrollDistance / screenW) * -90);
                }
            } else {
                if (pageArray[1].parentLayout.getRotationY() == 0) {
                    Bitmap page = readManager.nextCachePage();
                    if (page != null) {
                        pageArray[2].setText(page);
                        pageArray[2].parentLayout.setVisibility(View.VISIBLE);
                        // The angle is proportional to the leftward drag. For example, -540 on a
                        // 1080 screen gives -45, and a full-width drag gives -90, edge-on.
                        pageArray[1].parentLayout.setRotationY(90 * scrollDistance / screenW);
                    }
                } else {
                    pageArray[1].parentLayout.setRotationY(90 * scrollDistance / screenW);
                }
            }
        }
    }

    /**
     * Animates the rotation to its end value. A tap on the previous side starts slot 0 edge-on at
     * -90.
     */
    private void pageAnimationTurn(boolean prePage, Bitmap page) {
        if (prePage) {
            pageArray[0].setText(page);
            if (pageArray[0].parentLayout.getRotationY() == 0) {
                pageArray[0].parentLayout.setRotationY(-90);
            }
            pageArray[0].parentLayout.setVisibility(View.VISIBLE);
            pageArray[0].parentLayout.animate().withEndAction(() -> resetText(page, readManager.curPage(), null)).rotationY(0);
        } else {
            pageArray[2].setText(page);
            pageArray[2].parentLayout.setVisibility(View.VISIBLE);
            // Rotating the current page to -90 leaves it edge-on, uncovering slot 2 before the
            // slots are reset.
            pageArray[1].parentLayout.animate().withEndAction(() -> resetText(null, readManager.curPage(), page)).rotationY(-90);
        }
    }

    /**
     * Clip style: the previous page is uncovered from the left edge over the current page, or the
     * current page is cut back from its right edge to uncover the next page.
     */
    private void pageScrollClip(boolean touchUp) {
        final boolean prePage = scrollDistance > 0;
        if (touchUp) {
            startTurnPage(prePage);
        } else {
            if (prePage) {
                if (pageArray[0].parentLayout.getClipBounds() == null) {
                    Bitmap page = readManager.preCachePage();
                    if (page != null) {
                        pageArray[0].setText(page);
                        // The visible width is the drag ratio times the slot width. For example, a
                        // drag of 270 on a 1080-wide screen and slot shows the left 270 px.
                        pageArray[0].parentLayout.setClipBounds(new Rect(0, 0, (int) (pageArray[0].parentLayout.getWidth() * (scrollDistance / screenW)), pageArray[0].parentLayout.getHeight()));
                        pageArray[0].parentLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Rect rect = pageArray[0].parentLayout.getClipBounds();
                    // The edited rect is passed back through setClipBounds so the new clip takes
                    // effect.
                    rect.right = (int) (pageArray[0].parentLayout.getWidth() * (scrollDistance / screenW));
                    pageArray[0].parentLayout.setClipBounds(rect);
                }
            } else {
                if (pageArray[1].parentLayout.getClipBounds() == null) {
                    Bitmap page = readManager.nextCachePage();
                    if (page != null) {
                        pageArray[2].setText(page);
                        pageArray[2].parentLayout.setVisibility(View.VISIBLE);
                        // The right edge moves left with the drag. For example, -270 on a 1080
                        // screen gives 1080 * 0.75 = 810, so the right 270 px of the next page
                        // show through.
                        pageArray[1].parentLayout.setClipBounds(new Rect(0, 0, (int) (pageArray[1].parentLayout.getWidth() * (1 + scrollDistance / screenW)), pageArray[1].parentLayout.getHeight()));
                    }
                } else {
                    Rect rect = pageArray[1].parentLayout.getClipBounds();
                    rect.right = (int) (pageArray[1].parentLayout.getWidth() * (1 + scrollDistance / screenW));
                    pageArray[1].parentLayout.setClipBounds(rect);
                }
            }
        }
    }

    /**
     * Animates the clip edge over 300 ms from where the drag left it, or from an empty or full
     * clip after a tap, and then refreshes the slots, which removes the clip.
     */
    private void pageAnimationClip(boolean prePage, Bitmap page) {
        if (prePage) {
            pageArray[0].setText(page);
            if (pageArray[0].parentLayout.getClipBounds() == null) {
                // After a tap, slot 0 starts fully clipped at width 0.
                pageArray[0].parentLayout.setClipBounds(new Rect(0, 0, 0, pageArray[0].parentLayout.getHeight()));
            }
            pageArray[0].parentLayout.setVisibility(View.VISIBLE);
            final Rect rect = pageArray[0].parentLayout.getClipBounds();
            final int start = rect.right;
            final int end = pageArray[0].parentLayout.getWidth();
            final int diff = end - rect.right;
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1)
                    .setDuration(300);
            valueAnimator.addUpdateListener(animation -> {
                // The right edge moves linearly from start to full width. For example, with start
                // 270 and width 1080, diff is 810, and halfway through it is 270 + 405 = 675.
                rect.right = (int) (diff * animation.getAnimatedFraction()) + start;
                pageArray[0].parentLayout.setClipBounds(rect);
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    resetText(page, readManager.curPage(), null);
                }
            });
            valueAnimator.start();
        } else {
            pageArray[2].setText(page);
            if (pageArray[1].parentLayout.getClipBounds() == null) {
                // After a tap, slot 1 starts unclipped at its full width.
                pageArray[1].parentLayout.setClipBounds(new Rect(0, 0, pageArray[1].parentLayout.getWidth(), pageArray[0].parentLayout.getHeight()));
            }
            pageArray[2].parentLayout.setVisibility(View.VISIBLE);
            final Rect rect = pageArray[1].parentLayout.getClipBounds();
            final int diff = rect.right;
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1)
                    .setDuration(300);
            valueAnimator.addUpdateListener(animation -> {
                // The right edge shrinks from its starting value to 0. For example, from 810 it is
                // 405 halfway through.
                rect.right = (int) (diff * (1 - animation.getAnimatedFraction()));
                pageArray[1].parentLayout.setClipBounds(rect);
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    resetText(null, readManager.curPage(), page);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Image getter for ReadManager. Images already saved under the book's cache folder are decoded
     * at once, scaled to the screen. Missing ones are downloaded in the background and returned as
     * null bitmaps, and once a download finishes the page is redrawn if it is still on screen. tag
     * is treated as a chapter id string.
     */
    @NonNull
    public Renderer.ImageGetter.Result[] getBitmap(@NonNull Renderer renderer, @NonNull String[] sources, int pageIndex, boolean needResize, Object tag) {
        final Renderer.ImageGetter.Result[] results = new Renderer.ImageGetter.Result[sources.length];
        for (int i = 0; i < sources.length; i++) {
            final String source = sources[i];
            // Files are named after the part of the URL from its last slash onward and stored per
            // book id.
            final String targetFile = Tools.getCachePath(getActivity()) + File.separator + "book" + readParams.getId() + File.separator + source.substring(source.lastIndexOf("/"));
            Log.d("======", "网络图片下载目标文件:" + targetFile);
            Bitmap bitmap = null;
            if (new File(targetFile).exists()) {
                bitmap = Tools.getScaledAndCompressedBitmap(targetFile, screenW, screenH);
                Log.d("======", "网络图片下载目标已存在:" + targetFile);
            } else {
                // The download is asynchronous, so this source's entry in the returned array keeps
                // a null bitmap until the callback fills it in.
                RetrofitHelper.create(RetrofitHelper.DownloadRequest.class)
                        .download(source)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                                if (isVisible()) {
                                    if (!response.isSuccessful()) {
                                        Log.w("===========图片下载失败", "" + response.message());
                                    } else {
                                        ResponseBody responseBody = response.body();
                                        if (responseBody == null) {
                                            Log.w("===========图片下载失败", "responseBody=null");
                                        } else {
                                            // The file is saved even when the page has moved on,
                                            // so a later call finds it on disk.
                                            Tools.writeStreamToDisk(targetFile, responseBody.byteStream());
                                            Log.d("===========", "网络图片下载完成--source:" + source);
                                            // The bitmap is applied only if the image belongs to
                                            // the current chapter, sits on the current page or one
                                            // next to it, the renderer still shows it, and the
                                            // fragment is visible.
                                            if (tag != null && TextUtils.equals((CharSequence) tag, readManager.getCurChapterId())
                                                    && pageIndex >= readManager.getCurPageIndex() - 1 && pageIndex <= readManager.getCurPageIndex() + 1
                                                    && renderer.isImageShowing(source, pageIndex) && isVisible()) {
                                                // The Result objects in the array returned earlier
                                                // are updated in place. Every entry with the same
                                                // source gets the bitmap.
                                                for (Renderer.ImageGetter.Result result : results) {
                                                    if (TextUtils.equals(result.getSource(), source)) {
                                                        result.setBitmap(Tools.getScaledAndCompressedBitmap(targetFile, screenW, screenH));
                                                    }
                                                }
                                                if (needResize) {
                                                    if (renderer.resizeImages(results, pageIndex, tag)) {
                                                        // The chapter's pages are reset when resizing
                                                        // changed the layout.
                                                        readManager.resetPage((String) tag);
                                                    }
                                                }
                                                getActivity().runOnUiThread(() -> resetText(readManager.curPage()));
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                                Log.w("===========", "图片下载失败");
                            }
                        });
            }
            results[i] = new Renderer.ImageGetter.Result(source, bitmap);
        }
        // Resizing runs with whatever bitmaps are available now. When the layout changes, the
        // chapter's pages are reset and the current page is redrawn.
        if (needResize) {
            if (renderer.resizeImages(results, pageIndex, tag)) {
                readManager.resetPage((String) tag);
                getActivity().runOnUiThread(() -> resetText(readManager.curPage()));
            }
        }
        return results;
    }

    @Override
    public boolean onLinkClick(String href) {
        return false;
    }

    @Override
    public boolean onImageClick(String url) {
        return false;
    }

    /**
     * Called by ReadManager when a selection changes. The current page is redrawn to show the
     * selection. An empty selection dismisses the copy popup, and a non-empty one shows it above
     * or below the selected text.
     */
    @Override
    public void onElementsSelected(Bitmap bitmap, @NonNull ArrayList<Element> elements, float startX, float startY, float endX, float endY) {
        pageArray[1].setText(readManager.curPage());
        // An empty selection only dismisses a popup that is already showing. It never creates one.
        if (elements.isEmpty() && popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (elements.isEmpty()) {
            return;
        }
        selectedElements = elements;
        // The popup is built once and reused for later selections.
        if (popupWindow == null) {
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.zzz_select_text_helper_operation, (ViewGroup) pageArray[1].parentLayout, false);
            // Measuring with UNSPECIFIED gives the content's natural size, which is needed before
            // the popup is shown in order to position it.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            popupWidth = contentView.getMeasuredWidth();
            popupHeight = contentView.getMeasuredHeight();
            // Passing false makes the popup non-focusable.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            // Clipping is disabled so the popup may be positioned against or beyond the window's
            // edges.
            popupWindow.setClippingEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(contentView.getResources().getDimension(R.dimen.dp5));
            }
            contentView.findViewById(R.id.b_operation_0).setOnClickListener(v -> {
                ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null) {
                    StringBuilder text = new StringBuilder();
                    for (Element e : selectedElements) {
                        // Words are copied as their text and images as an img tag with their url.
                        if (e.getType() == Element.TYPE_WORD) {
                            text.append(((WordElm) e).getContent());
                        } else if (e.getType() == Element.TYPE_IMAGE) {
                            text.append("<img src='").append(((ImageElm) e).getUrl()).append("'/>");
                        }
                    }
                    // The text goes to the clipboard as plain text with a null label. The popup is
                    // then closed and the selection cleared in ReadManager.
                    manager.setPrimaryClip(ClipData.newPlainText(null, text.toString()));
                    Toast.makeText(getActivity(), R.string.text_copied, Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                    readManager.disSelect();
                    pageArray[1].setText(readManager.curPage());
                }
            });
        }
        // The popup is centered horizontally. For example, a 600 px popup on a 1080 px screen has
        // x = 240.
        int targetPopupX = (screenW - popupWidth) / 2;
        // The popup goes above the selection if it fits there, otherwise below it, and otherwise
        // in the vertical middle. For example, with popupHeight 150 and offsetY 60, a startY of 50
        // gives 110 < 150, so it cannot go above. An endY of 400 then places it below at y = 400
        // if 460 <= screenH - 150.
        if (offsetY + startY >= popupHeight) {
            popupWindow.showAtLocation(pageArray[1].parentLayout, Gravity.NO_GRAVITY, targetPopupX, (int) startY - popupHeight);
        } else if (offsetY + endY <= (screenH - popupHeight)) {
            popupWindow.showAtLocation(pageArray[1].parentLayout, Gravity.NO_GRAVITY, targetPopupX, (int) (endY));
        } else {
            popupWindow.showAtLocation(pageArray[1].parentLayout, Gravity.NO_GRAVITY, targetPopupX, (screenH - popupHeight) / 2);
        }
        popupWindow.update();
    }

    /**
     * Three page slots: index 0 is the previous page, 1 the current page and 2 the next page.
     */
    private PageItem[] pageArray;

    /**
     * Views of one page slot: chapter title, page bitmap, page count, and the container that the
     * page styles move, rotate or clip.
     */
    private class PageItem {
        final TextView titleTv;
        final ImageView pageIv;
        final TextView pageCntTv;
        final View parentLayout;

        private PageItem(TextView titleTv, ImageView pageIv, TextView pageCntTv, View parentLayout) {
            this.titleTv = titleTv;
            this.pageIv = pageIv;
            this.pageCntTv = pageCntTv;
            this.parentLayout = parentLayout;
            // Pivot and camera distance depend on the laid-out size, so they are set in a posted
            // runnable. The left-edge, mid-height pivot is what the turn style rotates about.
            parentLayout.post(() -> {
                parentLayout.setPivotX(0);
                // A camera distance of 15 times the width keeps a 90 degree rotation from
                // distorting heavily with perspective.
                parentLayout.setCameraDistance(parentLayout.getWidth() * 15);
                parentLayout.setPivotY(parentLayout.getHeight() / 2);
            });
        }

        private void setTitle(CharSequence title) {
            // Updates are posted to the UI thread because these setters are also reached from fill
            // and download callbacks.
            getActivity().runOnUiThread(() -> titleTv.setText(title));
        }

        private void setPageCnt(CharSequence pageCnt) {
            getActivity().runOnUiThread(() -> pageCntTv.setText(pageCnt));
        }

        private void setText(Bitmap source) {
            // A null bitmap is ignored, so the slot keeps showing its previous page.
            if (source != null) {
                getActivity().runOnUiThread(() -> pageIv.setImageBitmap(source));
            }
        }
    }

    /**
     * Implemented by the host. onCenterClick is called for a tap in the middle third of the
     * screen, or for any tap while onSetting is set.
     */
    interface OnReadListener {
        void onCenterClick();

        /**
         * Receives ReadManager's current position after every resetText. The value can be passed
         * back to jump(float).
         */
        void onPageChange(float position);
    }

    /**
     * Called once every chapter index requested from fillChapterText has been counted. It may run
     * off the UI thread, so the callers post their work with runOnUiThread.
     */
    private interface FillChapterTextCallback {
        void filled();
    }
}
