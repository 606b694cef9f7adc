/*
 * Shows the detail page of one standard whose id arrives as an Intent extra, and closes at once if
 * the id is missing. onCreate wires the buttons and calls getStandardData, whose response fills
 * the labelled text fields and the related-standards row, stores the Standard and then asks for
 * its favourite state. Favourite, cart, read and contents actions do nothing until that Standard
 * has arrived. Cart, reading and the cart screen go through a login check carrying a request code,
 * and onActivityResult resumes the same action after a successful login. The favourite button's
 * tag holds its state: TRUE when favoured, null when not.
 */
package com.jr.bookstore.book;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.ReadParams;
import com.jr.bookstore.model.Standard;
import com.jr.bookstore.personal_resource.CartActivity;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.PubMethods;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.read.ReadBookActivity;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class StandardDetailActivity extends BaseActivity implements View.OnClickListener, StandardWithNameAdapter.OnStandardClickListener {
    public static final String EXTRA_STRING_ID = "id";
    /**
     * Three distinct codes let onActivityResult tell which action asked for the login screen.
     */
    private static final int REQUEST_LOGIN_FOR_ADD_TO_CART = 77;
    private static final int REQUEST_LOGIN_FOR_READ = 777;
    private static final int REQUEST_LOGIN_FOR_CART = 7777;

    private String id;
    private Standard standard;
    private ImageButton favorIb;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard_detail);
        id = getIntent().getStringExtra(EXTRA_STRING_ID);
        // Covers both a missing extra and an empty string; the return keeps the rest of onCreate
        // from wiring views or sending a request with no id.
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        findViewById(R.id.btn_back).setOnClickListener(this);
        favorIb = findViewById(R.id.ib_add_to_favor);
        favorIb.setOnClickListener(this);
        findViewById(R.id.ib_add_to_cart).setOnClickListener(this);
        findViewById(R.id.btn_view_contents).setOnClickListener(this);
        findViewById(R.id.btn_online).setOnClickListener(this);
        findViewById(R.id.btn_cart).setOnClickListener(this);

        getStandardData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ib_add_to_favor:
                addToFavor();
                break;
            case R.id.ib_add_to_cart:
                addToCart();
                break;
            case R.id.btn_view_contents:
                // standard stays null until getStandardData gets a response, so a tap before then
                // is ignored.
                if (standard != null) {
                    Intent intent = new Intent(this, ContentsActivity.class);
                    // The contents screen gets the ONLINE resource spec, while readOnline passes
                    // DOWNLOAD.
                    intent.putExtra("readParams", new ReadParams(standard.getStandardId(), standard.getId(), standard.getStandardName(), Constants.ResourceTypeSpec.ONLINE.getValue()));
                    startActivity(intent);
                }
                break;
            case R.id.btn_online:
                readOnline();
                break;
            case R.id.btn_cart:
                // If the check does not pass, the cart is opened later from onActivityResult, only
                // for a REQUEST_LOGIN_FOR_CART result with RESULT_OK.
                if (PubMethods.checkLoginState(this, REQUEST_LOGIN_FOR_CART)) {
                    startActivity(new Intent(this, CartActivity.class));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a login made for the cart, the favourite state is fetched first, since the user is
        // now signed in, and the add-to-cart attempt is then repeated.
        if (requestCode == REQUEST_LOGIN_FOR_ADD_TO_CART && resultCode == RESULT_OK) {
            checkFavorState();
            addToCart();
        } else if (requestCode == REQUEST_LOGIN_FOR_READ && resultCode == RESULT_OK) {
            readOnline();
        } else if (requestCode == REQUEST_LOGIN_FOR_CART && resultCode == RESULT_OK) {
            startActivity(new Intent(this, CartActivity.class));
        }
    }

    @Override
    public void onStandardClick(Standard standard) {
        // A related standard opens a new instance of this screen on top of the current one rather
        // than reloading it.
        Intent intent = new Intent(this, StandardDetailActivity.class);
        intent.putExtra(EXTRA_STRING_ID, standard.getId());
        startActivity(intent);
    }

    private void getStandardData() {
        RequestEntity requestEntity = new RequestEntity.Builder().setProId(id).setPageIndex(1).setPageSize(8).build();
        RetrofitHelper.create(BookRequest.class).getStandardInfo(requestEntity.toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Standard>(this) {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<Standard> entity) {
                // standard is set before any view uses it; the null checks in the click handlers
                // rely on this assignment.
                standard = entity.getData(Standard.class);
                Glide.with(StandardDetailActivity.this).setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail).placeholder(R.drawable.img_default)).load(standard.getImgUrl()).into((ImageView) findViewById(R.id.iv_cover));
                ((TextView) findViewById(R.id.tv_name)).setText(standard.getStandardName());
                ((TextView) findViewById(R.id.tv_draft_person)).setText(textWithLabel(R.string.label_draft_person, standard.getDraftPerson()));
                // The price value after the label is shown in red
                SpannableStringBuilder style = new SpannableStringBuilder(textWithLabel(R.string.label_price, standard.getPrice()));
                // The span starts at index 3, so the label is taken to be exactly three
                // characters: for a three-character label followed by "25.00", only "25.00" turns
                // red.
                style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(StandardDetailActivity.this, R.color.colorRed)), 3, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) findViewById(R.id.tv_price)).setText(style);
                ((TextView) findViewById(R.id.tv_standard_no)).setText(textWithLabel(R.string.label_standard_no, standard.getStandardNo()));
                ((TextView) findViewById(R.id.tv_publishing_house)).setText(textWithLabel(R.string.label_publishing_house, standard.getPublisher()));
                ((TextView) findViewById(R.id.tv_classification)).setText(textWithLabel(R.string.label_type, standard.getType()));
                ((TextView) findViewById(R.id.tv_publishing_date)).setText(formatDate(standard.getIssuanceDate()));
                ((TextView) findViewById(R.id.tv_ics)).setText(textWithLabel(R.string.label_ics, standard.getIcs()));
                ((TextView) findViewById(R.id.tv_ccs)).setText(textWithLabel(R.string.label_ccs, standard.getCcs()));
                ((TextView) findViewById(R.id.tv_approve_dept)).setText(textWithLabel(R.string.label_approve_dept, standard.getApproveDep()));
                ((TextView) findViewById(R.id.tv_compile_dept)).setText(textWithLabel(R.string.label_compile_dept, standard.getCompilDep()));

                RecyclerView relatedStandardsRv = findViewById(R.id.rv_related_standards);
                relatedStandardsRv.setLayoutManager(new LinearLayoutManager(StandardDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));
                // The related list comes from the second model in the response array. The
                // horizontal manager is set before the adapter, so StandardWithNameAdapter reads
                // HORIZONTAL when attached and inflates its horizontal item layout.
                relatedStandardsRv.setAdapter(new StandardWithNameAdapter(entity.getModelArray()[1].getDatas(Standard.class), StandardDetailActivity.this));

                // Called only after standard is assigned, because checkFavorState reads its id.
                checkFavorState();
            }
        });
    }

    /**
     * The date string holds epoch milliseconds; any failure, such as null, non-numeric text or a
     * fraction, leaves just the label.
     */
    private String formatDate(String dateStr) {
        String result;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // BigDecimal turns scientific notation into plain digits first: "1.5E12" becomes
            // "1500000000000", which Long.parseLong accepts, while "1.5" stays "1.5" and falls to
            // the catch.
            long date = Long.parseLong(new BigDecimal(dateStr).toPlainString());
            result = getString(R.string.label_publishing_date) + simpleDateFormat.format(date);
        } catch (Exception e) {
            result = getString(R.string.label_publishing_date);
        }
        return result;
    }

    private CharSequence textWithLabel(@StringRes int labelId, CharSequence text) {
        // The result is a plain String, so any spans in text are dropped, and a null text is
        // appended as the characters "null".
        return getString(labelId) + text;
    }

    private void checkFavorState() {
        // Signed-out users skip the request, so the icon keeps its layout default.
        if (User.getInstance().isSignedIn()) {
            RequestEntity requestEntity = new RequestEntity.Builder().setUserId(User.getInstance().getUserId()).setToken(User.getInstance().getToken()).setResourceId(standard.getId()).build();
            RetrofitHelper.create(PersonalResourceRequest.class).getFavorState(requestEntity.toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this) {
                @Override
                public void onResponseRight(@NonNull ResponseEntity<Other> entity) {
                    Other other = entity.getData(Other.class);
                    // Only status 1 changes the button; other statuses leave the tag and icon
                    // untouched, so this method can mark a favourite but never clears one.
                    if (other.getStatus() == 1) {
                        favorIb.setTag(Boolean.TRUE);
                        favorIb.setImageResource(R.drawable.ic_favorite_s);
                    }
                }
            });
        }

    }

    private void addToFavor() {
        if (standard == null) {
            return;
        }
        // This check carries no request code, so onActivityResult has no branch that resumes a
        // favourite after login.
        if (PubMethods.checkLoginState(this)) {
            RequestEntity requestEntity = new RequestEntity.Builder().setUserId(User.getInstance().getUserId()).setToken(User.getInstance().getToken()).setResourceId(standard.getId()).setResourceTypeId(Constants.ResourceType.STANDARD.getValue()).setSource("yywz").build();
            RetrofitHelper.create(PersonalResourceRequest.class).addToFavor(requestEntity.toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this) {
                @Override
                public void onResponseRight(@NonNull ResponseEntity<Object> entity) {
                    Toast.makeText(StandardDetailActivity.this, entity.getMsg(), Toast.LENGTH_SHORT).show();
                    // Flips the tag (null becomes TRUE, TRUE becomes null), and the icon then
                    // follows the new tag, so a success response always swaps the current state.
                    favorIb.setTag(favorIb.getTag() == null ? Boolean.TRUE : null);
                    favorIb.setImageResource(favorIb.getTag() == null ? R.drawable.ic_favorite_u : R.drawable.ic_favorite_s);
                }
            });
        }
    }

    private void addToCart() {
        if (standard == null) {
            return;
        }
        if (PubMethods.checkLoginState(this, REQUEST_LOGIN_FOR_ADD_TO_CART)) {
            // Adds a single copy with the ONLINE resource spec.
            RequestEntity requestEntity = new RequestEntity.Builder().setUserId(User.getInstance().getUserId()).setToken(User.getInstance().getToken()).setProId(standard.getId()).setProCount("1").setSource("yywz").setResourceType(Constants.ResourceType.STANDARD.getValue()).setResourceTypeSpec(Constants.ResourceTypeSpec.ONLINE.getValue()).build();
            RetrofitHelper.create(PersonalResourceRequest.class).addToCart(requestEntity.toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this, true) {
                @Override
                public boolean onResponseWrong(int status, String msg) {
                    // 4: already in the cart, 3: already bought
                    if (status == 4) {
                        // Status 4 offers to open the cart, matching the dialog shown after a
                        // successful add.
                        new AlertDialog.Builder(StandardDetailActivity.this).setMessage(R.string.already_in_cart).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, (dialog, which) -> startActivity(new Intent(StandardDetailActivity.this, CartActivity.class))).show();
                    } else if (status == 3) {
                        new AlertDialog.Builder(StandardDetailActivity.this).setMessage(R.string.already_bought).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, (dialog, which) -> {
                            Intent intent = new Intent(StandardDetailActivity.this, MainActivity.class);
                            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward,
                            // removing the screens above it, and this screen is finished as well.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The static tab index is set before startActivity so MainActivity can
                            // read which tab to show.
                            MainActivity.targetTabIndex = 1;
                            startActivity(intent);
                            finish();
                        }).show();
                    } else {
                        Toast.makeText(StandardDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    // Returns true in every branch, including the fallback toast for any other
                    // status.
                    return true;
                }

                @Override
                public void onResponseRight(@NonNull ResponseEntity<Object> entity) {
                    new AlertDialog.Builder(StandardDetailActivity.this).setMessage(R.string.added_to_cart).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, (dialog, which) -> startActivity(new Intent(StandardDetailActivity.this, CartActivity.class))).show();
                }
            });
        }
    }

    private void readOnline() {
        if (standard == null) {
            return;
        }
        if (PubMethods.checkLoginState(this, REQUEST_LOGIN_FOR_READ)) {
            Intent intent = new Intent(this, ReadBookActivity.class);
            // Reading passes the DOWNLOAD spec, unlike the contents screen.
            intent.putExtra("readParams", new ReadParams(standard.getStandardId(), standard.getId(), standard.getStandardName(), Constants.ResourceTypeSpec.DOWNLOAD.getValue()));
            startActivity(intent);
        }
    }
}
