/*
 * Shows one video passed in the launching Intent and lets a logged-in user add it to the cart.
 * onCreate reads the Video extra, shows a thumbnail, name, code, description and price, or shows
 * an error and closes if the extra is missing. onClick sends the three buttons to closing,
 * addToCart or CartActivity. addToCart uses the video field stored in onCreate.
 */
package com.jr.bookstore.img_video;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Video;
import com.jr.bookstore.personal_resource.CartActivity;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.PubMethods;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.ImageAndVideoRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

/*
Activity: 购买视频
 */

public class BuyVideoActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * Intent extra key under which the caller puts the Video as a Parcelable.
     */
    public static final String EXTRA_PARCELABLE_VIDEO = "video";
    private Video video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_video);
        video = getIntent().getParcelableExtra(EXTRA_PARCELABLE_VIDEO);
        // A missing video ends the activity before any button is wired, so addToCart can never run
        // with a null video.
        if (video == null) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            findViewById(R.id.btn_back).setOnClickListener(this);
            findViewById(R.id.btn_add_to_cart).setOnClickListener(this);
            findViewById(R.id.btn_cart).setOnClickListener(this);
            // 获取视频
            ((TextView) findViewById(R.id.tv_name)).setText(video.getName());
            // The thumbnail comes from the video picture when it is non-empty and falls back to
            // the online URL otherwise. Glide shows the placeholder while loading and the fail
            // drawable on error.
            Glide.with(this)
                    .setDefaultRequestOptions(new RequestOptions()
                            .error(R.drawable.img_fail)
                            .placeholder(R.drawable.img_default))
                    .load(TextUtils.isEmpty(video.getVideoPic()) ? video.getOnlineUrl() : video.getVideoPic())
                    .into((ImageView) findViewById(R.id.image_view));
            String text = getString(R.string.video_no_) + video.getCode();
            ((TextView) findViewById(R.id.tv_no)).setText(text);
            text = getString(R.string.video_intro_) + video.getDescrip();
            ((TextView) findViewById(R.id.tv_intro)).setText(text);
            // Plain text, unlike the image screen: no colour span is applied. A null price shows
            // only the money symbol.
            text = getText(R.string.money_symbol)
                    + (video.getProPrice() == null ? "" : video.getProPrice());
            ((TextView) findViewById(R.id.tv_price)).setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_add_to_cart) {
            addToCart();
        } else if (v.getId() == R.id.btn_cart) {
            startActivity(new Intent(this, CartActivity.class));
        }
    }

    /**
     * Adds one unit of this video to the cart, but only when PubMethods.checkLoginState returns
     * true. The product id comes from getProId rather than an id field, and the resource type is
     * VIDEO. Otherwise the request matches the image screen: user id and token from User, count
     * "1", source "yywz", sent encoded. On a correct response a success toast is shown.
     */
    private void addToCart() {
        // 先判断用户是否登录
        if (PubMethods.checkLoginState(this)) {
            RequestEntity requestEntity = new RequestEntity.Builder()
                    .setUserId(User.getInstance().getUserId())
                    .setToken(User.getInstance().getToken())
                    .setProId(video.getProId())
                    .setProCount("1")
                    .setSource("yywz")
                    .setResourceType(Constants.ResourceType.VIDEO.getValue())
                    .build();
            RetrofitHelper.create(ImageAndVideoRequest.class)
                    .addToCart(requestEntity.toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this, true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                            Toast.makeText(BuyVideoActivity.this, R.string.prompt_add_succeeded,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
