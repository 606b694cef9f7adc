/*
 * Shows one image passed in the launching Intent and lets a logged-in user add it to the cart.
 * onCreate reads the Image extra and fills the views from it, or shows an error and closes if it
 * is absent. The price is shown with a red span. onClick sends the three buttons to closing,
 * addToCart or CartActivity. addToCart relies on the image field that onCreate set.
 */
package com.jr.bookstore.img_video;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Image;
import com.jr.bookstore.personal_resource.CartActivity;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.PubMethods;
import com.jr.bookstore.pub.Tools;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.ImageAndVideoRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

/*
Activity: 购买图片
 */

public class BuyImageActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * Intent extra key under which the caller puts the Image as a Parcelable.
     */
    public static final String EXTRA_PARCELABLE_IMAGE = "image";
    /**
     * Set once in onCreate; addToCart reads its id, so it is only used after a non-null value was
     * stored.
     */
    private Image image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_image);
        image = getIntent().getParcelableExtra(EXTRA_PARCELABLE_IMAGE);
        // Without an image there is nothing to show or buy, so the activity closes before any
        // listener is attached.
        if (image == null) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            // 获取到图片
            findViewById(R.id.btn_back).setOnClickListener(this);
            findViewById(R.id.btn_add_to_cart).setOnClickListener(this);
            findViewById(R.id.btn_cart).setOnClickListener(this);
            Glide.with(this)
                    .setDefaultRequestOptions(new RequestOptions()
                            .error(R.drawable.img_fail)
                            .placeholder(R.drawable.img_default))
                    .load(image.getOnlineUrl())
                    .into((ImageView) findViewById(R.id.image_view));
            ((TextView) findViewById(R.id.tv_name)).setText(image.getName());
            // Each info line is a label string followed by the field value, so a null code shows
            // as the text "null".
            String text = getString(R.string.image_no_) + image.getCode();
            ((TextView) findViewById(R.id.tv_no)).setText(text);
            text = getString(R.string.image_keyword_) + image.getKeyword();
            ((TextView) findViewById(R.id.tv_keyword)).setText(text);
            text = getString(R.string.image_intro_)
                    + Tools.transHtmlContent(Tools.transHtmlContent(image.getIntroduce()));
            ((TextView) findViewById(R.id.tv_intro)).setText(text);
            // A null base price becomes an empty string so the span arithmetic below still has a
            // length to work with.
            text = image.getBasePrice() == null ? "" : image.getBasePrice();
            SpannableStringBuilder builder = new SpannableStringBuilder(
                    getText(R.string.money_symbol) + text);
            // The span starts one character before the price, so it colours the last character of
            // the symbol and the whole price. With a one-character symbol and price "12.50", the
            // builder length is 6 and the span is [0, 6), making the whole line red. With an empty
            // price only the symbol is coloured. INCLUSIVE_EXCLUSIVE means text inserted at the
            // start takes the colour but text appended at the end does not.
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed)),
                    builder.length() - text.length() - 1,
                    builder.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.tv_price)).setText(builder);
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
     * Sends one unit of this image to the cart through ImageAndVideoRequest.addToCart. The request
     * only goes out when PubMethods.checkLoginState returns true. It carries the id from User's
     * shared instance, the token, the image id, count "1", source "yywz" and the IMAGE resource
     * type, sent as an encoded string. Only the success callback is overridden, so the single
     * visible result is the success toast.
     */
    private void addToCart() {
        // 先判断用户是否登录
        if (PubMethods.checkLoginState(this)) {
            RequestEntity requestEntity = new RequestEntity.Builder()
                    .setUserId(User.getInstance().getUserId())
                    .setToken(User.getInstance().getToken())
                    .setProId(image.getId())
                    .setProCount("1")
                    .setSource("yywz")
                    .setResourceType(Constants.ResourceType.IMAGE.getValue())
                    .build();
            RetrofitHelper.create(ImageAndVideoRequest.class)
                    .addToCart(requestEntity.toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this, true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                            Toast.makeText(BuyImageActivity.this, R.string.prompt_add_succeeded,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
