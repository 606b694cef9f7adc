/*
 * Shows a single expert viewpoint, looked up by the id from the launching Intent. A missing or
 * empty id shows an error toast and closes the screen. Otherwise the back button is wired and the
 * entry is requested by id. The reply fills the title and the combined name-and-date line. It
 * renders the HTML body through Tools.transHtmlContent, whose callback triggers a second render of
 * the same content on the UI thread.
 */
package com.jr.bookstore.specialist;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.SpecialistViewpoint;
import com.jr.bookstore.pub.Tools;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialistRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SpecialistViewpointDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_STRING_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialist_viewpoint_detail);
        String id = getIntent().getStringExtra(EXTRA_STRING_ID);
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            // Closing here also skips the request, so the views are never filled for a bad id.
            finish();
        } else {
            findViewById(R.id.btn_back).setOnClickListener(this);
            getData(id);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    private void getData(String id) {
        // The id is sent as an encoded RequestEntity string. The views are only filled when the
        // server reports a correct response.
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialistViewpointDetail(new RequestEntity.Builder().setId(id).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialistViewpoint>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialistViewpoint> responseEntity) {
                        // The reply carries a single object, read with getData. The lambda and the
                        // Runnable below also use this object.
                        SpecialistViewpoint data = responseEntity.getData(SpecialistViewpoint.class);
                        ((TextView) findViewById(R.id.tv_title)).setText(data.getTitle());
                        // Shows the expert name, four spaces, then the creation time as yyyy-MM-dd
                        // HH:mm:ss in the device's default zone. The createDate string is read
                        // through BigDecimal, and any fraction is dropped. A null or empty date shows
                        // blank, as in the list.
                        String specialistAndDate = data.getExpertName() + "    " + (TextUtils.isEmpty(data.getCreateDate()) ? "" :
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                        .format(new BigDecimal(data.getCreateDate()).longValue()));
                        ((TextView) findViewById(R.id.tv_specialist_and_date)).setText(specialistAndDate);
                        // The view is declared final so the Runnable inside the callback can reach
                        // it and set the text again.
                        final TextView specialistViewpointTv = findViewById(R.id.tv_specialist_viewpoint);
                        // The callback re-renders the HTML content on the UI thread
                        specialistViewpointTv.setText(Tools.transHtmlContent(SpecialistViewpointDetailActivity.this,
                                data.getSrcPointContent(),
                                result -> runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The second render passes null where the first passed a
                                        // callback, so this Runnable sets up no further callback
                                        // of its own.
                                        specialistViewpointTv.setText(Tools.transHtmlContent(
                                                SpecialistViewpointDetailActivity.this,
                                                data.getSrcPointContent(), null));
                                    }
                                })));
                    }
                });
    }

}
