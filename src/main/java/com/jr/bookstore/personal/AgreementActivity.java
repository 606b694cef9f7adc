/*
 * Shows the agreement screen: the back button closes it, and on creation the agreement text is
 * fetched from the server and placed in the content view once the callback reports a correct
 * response.
 */
package com.jr.bookstore.personal;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.request.OtherRequest;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

public class AgreementActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_agreement);

    findViewById(R.id.btn_back).setOnClickListener((v) -> finish());

    // The request is asynchronous, so the text view stays empty until this callback runs.
    RetrofitHelper.create(OtherRequest.class).getAgreement().enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this, true) {
      @Override
      public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
        ((TextView) findViewById(R.id.tv_agreement_content)).setText(responseEntity.getData(Other.class).getContent());
      }
    });

  }

}
