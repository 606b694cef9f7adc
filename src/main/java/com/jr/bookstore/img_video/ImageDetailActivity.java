/*
 * Shows the name, creation date and introduction of an Image passed as a Parcelable extra, with a
 * close button. A missing extra leads to an error toast and the screen closing.
 */
package com.jr.bookstore.img_video;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Image;
import com.jr.bookstore.pub.Tools;

/*
显示图片的标题和详细介绍
 */
public class ImageDetailActivity extends BaseActivity {
    /**
     * Intent extra key for the Image shown here.
     */
    public static final String EXTRA_PARCELABLE_IMAGE = "image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        Image image = getIntent().getParcelableExtra(EXTRA_PARCELABLE_IMAGE);
        if (image == null) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            // An empty name leaves the title view with whatever text the layout gives it.
            if (!TextUtils.isEmpty(image.getName())) {
                ((TextView) findViewById(R.id.tv_title)).setText(image.getName());
            }
            ((TextView) findViewById(R.id.tv_date)).setText(image.getCreateDate());
            ((TextView) findViewById(R.id.tv_intro)).setText(
                    Tools.transHtmlContent(Tools.transHtmlContent(image.getIntroduce())));
            // Closing only finishes this activity. No result is returned.
            findViewById(R.id.btn_close).setOnClickListener((v) -> finish());
        }
    }
}
