/*
 * Builds the personal tab: a header with avatar, nickname and points, menu buttons that open the
 * user's resource screens, and a settings button. onResume redraws the header from the User
 * singleton each time the tab comes back, and hides the menu buttons when nobody is signed in. The
 * static reGetPoint flag decides whether that redraw fetches the point total through the
 * account-info request or shows the value cached in User. onCreateView and the login path set the
 * flag, and onResume clears it before fetching, so a flagged resume sends one request.
 */
package com.jr.bookstore.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.R;
import com.jr.bookstore.model.UserEntity;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.personal.PersonalActivity;
import com.jr.bookstore.personal.SettingsActivity;
import com.jr.bookstore.personal_resource.BoundBooksActivity;
import com.jr.bookstore.personal_resource.CartActivity;
import com.jr.bookstore.personal_resource.FavoritesActivity;
import com.jr.bookstore.personal_resource.OrdersActivity;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

public class PersonalFragment extends Fragment implements View.OnClickListener {
    /**
     * Public and static, so any class can set it to make the next signed-in onResume fetch the
     * points from the server instead of showing the cached total.
     */
    public static boolean reGetPoint;

    private View[] userAboutMenus;
    private ImageView avatarIv;
    private TextView nameTv, pointTv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_personal, container, false);

        v.findViewById(R.id.btn_user_info).setOnClickListener(this);
        avatarIv = v.findViewById(R.id.iv_avatar);
        nameTv = v.findViewById(R.id.tv_name);
        pointTv = v.findViewById(R.id.tv_points);

        // Buttons that only apply to a signed-in user; onResume shows or hides them as a group.
        userAboutMenus = new View[]{
                v.findViewById(R.id.btn_my_points), v.findViewById(R.id.btn_my_orders),
                v.findViewById(R.id.btn_my_favors), v.findViewById(R.id.btn_my_cart),
                v.findViewById(R.id.btn_my_bound_book)};
        for (View btn : userAboutMenus) {
            btn.setOnClickListener(this);
        }

        v.findViewById(R.id.btn_settings).setOnClickListener(this);

        // Forces a server fetch on the first resume after the view is created.
        reGetPoint = true;

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (User.getInstance().isSignedIn()) {
            for (View btn : userAboutMenus) {
                btn.setVisibility(View.VISIBLE);
            }
            // The default avatar serves both as the placeholder while loading and as the fallback
            // when the picture fails to load.
            Glide.with(getActivity()).setDefaultRequestOptions(new RequestOptions().error(R.drawable.avatar_default)
                    .placeholder(R.drawable.avatar_default)).load(User.getInstance().getHeadPic()).into(avatarIv);
            nameTv.setText(User.getInstance().getNickName());

            if (reGetPoint) {
                // Cleared before the request starts, so another resume while the request is
                // pending shows the cached value instead of sending a second request.
                reGetPoint = false;
                reGetPoint();
            } else {
                pointTv.setText(User.getInstance().getScoreSum());
            }
        } else {
            for (View btn : userAboutMenus) {
                btn.setVisibility(View.GONE);
            }
            avatarIv.setImageResource(R.drawable.avatar_default);
            nameTv.setText(R.string.text_not_signed_in);
        }
    }

    private void reGetPoint() {
        // Sends the user's id and token for the account info and copies only its point total into
        // User and the header.
        RetrofitHelper.create(PersonalRequest.class)
                .getAccountInfo(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken()).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<UserEntity>(getActivity(), true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<UserEntity> responseEntity) {
                        // Stores the fresh total in User first, so later resumes without the flag
                        // show this value from the cache.
                        User.getInstance().setScoreSum(responseEntity.getData(UserEntity.class).getScoreSum());
                        pointTv.setText(User.getInstance().getScoreSum());
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_my_bound_book:
                startActivity(new Intent(getActivity(), BoundBooksActivity.class));
                break;
            case R.id.btn_my_cart:
                startActivity(new Intent(getActivity(), CartActivity.class));
                break;
            case R.id.btn_my_favors:
                startActivity(new Intent(getActivity(), FavoritesActivity.class));
                break;
            case R.id.btn_my_orders:
                startActivity(new Intent(getActivity(), OrdersActivity.class));
                break;
            case R.id.btn_my_points:
                startActivity(new Intent(getActivity(), MyPointsActivity.class));
                break;
            case R.id.btn_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            // A tap on the header opens the profile when signed in, or the login screen otherwise.
            case R.id.btn_user_info:
                if (User.getInstance().isSignedIn()) {
                    startActivity(new Intent(getActivity(), PersonalActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    // Setting the flag here means that coming back from login triggers a fresh
                    // point fetch in onResume.
                    reGetPoint = true;
                }
                break;
        }
    }
}
