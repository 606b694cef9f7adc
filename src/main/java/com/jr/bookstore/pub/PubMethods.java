/*
 * Static helpers used by activities: a login gate that offers the login screen, handling of
 * scanned QR content, and location-stamped page viewing and book binding. checkScannedContent
 * parses the scanned URL and chooses between two kinds of code. A page code must be reported bound
 * by the server before viewPageCode opens it. A binding code is submitted by bindBook after the
 * user confirms. Both final steps first get a single location fix through locate and send
 * coordinates with the request.
 */
package com.jr.bookstore.pub;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadingDialog;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.math.BigDecimal;
import java.util.Map;

public class PubMethods {

    /*
     * 检测用户是否已登录
     */
    public static boolean checkLoginState(final Activity activity, int requestCode) {
        // Returns false whenever the user is signed out, whether or not the prompt shows. The
        // dialog appears only for a live activity, and OK starts LoginActivity for a result, so
        // the outcome comes back to the caller under requestCode.
        if (User.getInstance().isSignedIn()) {
            return true;
        } else if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.login_tip)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            activity.startActivityForResult(new Intent(activity, LoginActivity.class),
                                    requestCode)
                    )
                    .show();
        }
        return false;
    }

    public static boolean checkLoginState(final Activity activity) {
        // Same gate without a result: LoginActivity is started plainly, so the caller gets no
        // callback when login finishes.
        if (User.getInstance().isSignedIn()) {
            return true;
        } else if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.login_tip)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            activity.startActivity(new Intent(activity, LoginActivity.class))
                    )
                    .show();
        }
        return false;
    }

    public static void checkScannedContent(final Activity activity, String scannedContent) {
        Log.d("扫码", scannedContent);
        if (TextUtils.isEmpty(scannedContent)) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.prompt_invalid_code)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            // Parameters come from Tools.getParamsFromUrl. Content with no type is treated as a
            // page code and needs an id; content with a type is a binding code and needs a key.
            // For example ...?id=5 takes the page-code branch, and ...?type=1&key=ab takes the
            // binding branch with key ab.
            Map<String, String> paramMap = Tools.getParamsFromUrl(scannedContent);
            String type = paramMap.get("type");
            if (TextUtils.isEmpty(type)) {
                String id = paramMap.get("id");
                // Only URLs that RetrofitHelper.isServerUrl accepts are treated as page codes, so
                // the user id and location are appended only to those.
                if (TextUtils.isEmpty(id) || !RetrofitHelper.isServerUrl(scannedContent)) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.prompt_invalid_page_code)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    //检测是否已绑定
                    RetrofitHelper.create(PersonalResourceRequest.class)
                            .checkPageCodeInfo(new RequestEntity.Builder()
                                    .setUserId(User.getInstance().getUserId())
                                    .setToken(User.getInstance().getToken())
                                    .setId(id)
                                    .build().toEncodedString()
                            )
                            .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(activity, true) {
                                @Override
                                public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                                    // Status 1 means the page code is bound and the page opens;
                                    // any other status only shows the unbound prompt.
                                    if (responseEntity.getData(Other.class).getStatus() == 1) {
                                        //已经绑定
                                        viewPageCode(activity, scannedContent);
                                    } else {
                                        new AlertDialog.Builder(activity)
                                                .setMessage(R.string.prompt_page_code_un_bind)
                                                .setPositiveButton(R.string.ok, null)
                                                .show();
                                    }

                                }
                            });
                }
            } else {
                // The binding key is looked up first, with no user credentials, to show which book
                // it belongs to.
                String code = paramMap.get("key");
                if (TextUtils.isEmpty(code)) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.prompt_invalid_bind_code)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    //询问是否绑定
                    RetrofitHelper.create(PersonalResourceRequest.class)
                            .getBindBookInfo(new RequestEntity.Builder()
                                    .setKey(code)
                                    .build().toEncodedString()
                            )
                            .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(activity, true) {
                                @Override
                                public void onResponseWrongOrError(String msg) {
                                    // Shows the server's error message to the user in a dialog.
                                    new AlertDialog.Builder(activity)
                                            .setMessage(msg)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }

                                @Override
                                public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                                    Book book = responseEntity.getData(Book.class);
                                    // The confirmation lists the book name and ISBN, and only OK
                                    // proceeds to bindBook with the same key, so nothing is bound
                                    // without the user's choice.
                                    new AlertDialog.Builder(activity)
                                            .setTitle(R.string.prompt_confirm_to_bind_book_q)
                                            .setMessage(activity.getString(R.string.label_book_name)
                                                    + book.getBookName() + "\n"
                                                    + activity.getString(R.string.label_isbn)
                                                    + book.getIsbn()
                                            )
                                            .setNegativeButton(R.string.cancel, null)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    bindBook(activity, code);
                                                }
                                            })
                                            .show();
                                }
                            });
                }
            }
        }
    }

    /**
     * Shows a loading dialog, gets one location fix and opens WebActivity on the scanned URL with
     * userId, latitude and longitude appended as extra & parameters. A null location leaves both
     * coordinates empty, as in ...&latitude=&longitude=.
     */
    private static void viewPageCode(final Activity activity, String scannedContent) {
        final LoadingDialog loadingDialog = LoadingDialog.show(activity.getFragmentManager());
        locate(activity, new BDAbstractLocationListener() {
            // Each call builds a fresh listener, so this flag resets per scan and keeps the page
            // from opening twice if the listener is called again.
            private boolean located = false;

            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                loadingDialog.dismiss();
                if (!located) {
                    located = true;
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("url", scannedContent
                            + "&userId=" + User.getInstance().getUserId()
                            + "&latitude=" + (bdLocation == null ? "" : String.valueOf(bdLocation.getLatitude()))
                            + "&longitude=" + (bdLocation == null ? "" : String.valueOf(bdLocation.getLongitude())));
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Gets a location fix and then submits the binding key with the user's id and token.
     * Coordinates are added only for a result type in the accepted list; otherwise the book is
     * bound without a position. The server's info text is shown as the result.
     */
    private static void bindBook(final Activity activity, final String code) {
        final LoadingDialog loadingDialog = LoadingDialog.show(activity.getFragmentManager());
        locate(activity, new BDAbstractLocationListener() {
            private boolean located = false;

            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                loadingDialog.dismiss();
                boolean locateSucceeded = false;
                // A null location counts as a failed fix rather than an error, so binding still
                // goes ahead.
                if (bdLocation != null) {
                    int locType = bdLocation.getLocType();
                    // 定位结果类型码，这些值视为定位成功
                    if (locType == 0
                            || locType == 61
                            || locType == 66
                            || locType == 161
                            || locType == 68) {
                        locateSucceeded = true;
                    }
                }

                // Guards against a second callback so the bind request goes out at most once.
                if (!located) {
                    located = true;
                    RequestEntity.Builder builder = new RequestEntity.Builder()
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setKey(code);
                    if (locateSucceeded) {
                        // BigDecimal.toPlainString keeps coordinates out of exponent form: a value
                        // whose Double.toString is 1.0E-4 is sent as 0.0001.
                        builder.setLatitude(BigDecimal.valueOf(bdLocation.getLatitude()).toPlainString())
                                .setLongitude(BigDecimal.valueOf(bdLocation.getLongitude()).toPlainString());
                    }
                    //绑定图书
                    RetrofitHelper.create(PersonalResourceRequest.class)
                            .bindBook(builder.build().toEncodedString())
                            .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(activity, true) {
                                @Override
                                public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                                    new AlertDialog.Builder(activity)
                                            .setMessage(responseEntity.getData(Other.class).getInfo())
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            });
                }
            }
        });
    }

    /**
     * Starts a location request for the given listener, using the application context for the
     * client. A second listener on the same client unregisters both listeners and stops the client
     * when the first result arrives, which makes the request one-shot.
     */
    private static void locate(Context context, BDAbstractLocationListener locationListener) {
        LocationClient locationClient = new LocationClient(context.getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        //单次定位：收到结果后注销监听并停止定位
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                locationClient.unRegisterLocationListener(locationListener);
                locationClient.unRegisterLocationListener(this);
                locationClient.stop();
            }
        });

        LocationClientOption option = new LocationClientOption();
        //设置定位模式为高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //返回百度经纬度坐标
        option.setCoorType("bd09ll");
        //设置发起定位请求的间隔，0表示单次定位
        option.setScanSpan(0);
        //设置使用gps
        option.setOpenGps(true);
        //设置当GPS有效时输出GPS结果
        option.setLocationNotify(true);
        //设置在stop的时候杀死定位服务进程
        option.setIgnoreKillProcess(false);
        //设置是否需要过滤GPS仿真结果
        option.setEnableSimulateGps(false);
        // Options must be set before start() for this request to use them.
        locationClient.setLocOption(option);
        locationClient.start();
    }
}
