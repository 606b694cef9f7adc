/*
 * Two-pane category browser. Opening the screen fetches the root categories into the left list and
 * auto-selects the first one. Selecting a left entry fetches its subtree, which
 * getSubClassification links into a parent/child tree. The top-level nodes fill the right list and
 * are also handed to the left adapter. Later clicks reuse the stored children when present.
 * Tapping a right-side leaf opens BookListActivity with that leaf's id and the selected left name.
 */
package com.jr.bookstore.book;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Classification;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class BookClassificationActivity extends BaseActivity implements View.OnClickListener
    , ClassificationLeftAdapter.OnClassificationClickListener, ClassificationLeafAdapter.OnLeafClickListener {
  //左侧菜单的Adapter
  private ClassificationLeftAdapter leftAdapter;
  //右侧推荐的adapter
  private ClassificationRightAdapter rightAdapter;
  //当前选定的左侧菜单
  private Classification leftSelected;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //设置布局
    setContentView(R.layout.activity_book_classification);
    //找到并初始化返回按钮
    findViewById(R.id.btn_back).setOnClickListener(this);
    //找到右侧推荐的RecyclerView，并初始化
    RecyclerView rightRv = findViewById(R.id.rv_right);
    rightRv.setLayoutManager(new LinearLayoutManager(this));
    rightRv.setAdapter(rightAdapter = new ClassificationRightAdapter(this));

    //获取根节点列表数据
    getData();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_back:
        //返回按钮被点击了，结束当前
        finish();
        break;
      default:
        break;
    }
  }

  //获取根节点列表数据
  private void getData() {
    // The right-response callback runs on a successful response and builds the left list, so
    // leftAdapter exists only after this returns.
    RetrofitHelper.create(BookRequest.class).getClassificationRoot().enqueue(new RetrofitHelper.ResponseRightCallback<Classification>() {
      @Override
      public void onResponseRight(@NonNull ResponseEntity<Classification> responseEntity) {
        //获取数据
        ArrayList<Classification> data = responseEntity.getDatas(Classification.class);
        //组装根节点左侧菜单
        RecyclerView leftRv = findViewById(R.id.rv_left);
        leftRv.setLayoutManager(new LinearLayoutManager(BookClassificationActivity.this));
        leftRv.setAdapter(leftAdapter = new ClassificationLeftAdapter(responseEntity.getDatas(Classification.class), BookClassificationActivity.this));
        //第一次默认选定根节点的第一项
        if (!data.isEmpty()) {
          // This is recorded so that onLeafClick can pass the root name even before any left
          // click.
          leftSelected = data.get(0);
          getSubClassification(data.get(0).getId());
        }
      }
    });
  }

  //获取子级列表数据
  private void getSubClassification(String classificationId) {
    RequestEntity requestEntity = new RequestEntity.Builder().setId(classificationId).build();
    RetrofitHelper.create(BookRequest.class).getClassification(requestEntity.toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Classification>() {
      @Override
      public void onResponseRight(@NonNull ResponseEntity<Classification> responseEntity) {
        //遍历数据，解析成树结构
        ArrayList<Classification> allClassification = responseEntity.getDatas(Classification.class);
        //组装右侧分类列表
        ArrayList<Classification> rightData = new ArrayList<>();
        // Each node whose parent id is empty or "0" becomes a right-side top node. Every other
        // node is attached to each entry whose id equals its parent id. Example: A(parent "0") and
        // B(parent A.id) give right=[A] and A.children=[B]. A node whose parent id matches no
        // entry is dropped.
        for (Classification classification : allClassification) {
          //判断是否为根节点
          if (TextUtils.isEmpty(classification.getParent_id()) || "0".equals(classification.getParent_id())) {
            rightData.add(classification);
          } else {
            //寻找这个节点的父节点，并为父节点添加下级
            for (Classification parent : allClassification) {
              if (TextUtils.equals(classification.getParent_id(), parent.getId())) {
                parent.addChild(classification);
              }
            }
          }
        }
        //更新左侧分类
        leftAdapter.updateChildren(classificationId, rightData);
        //更新右侧分类
        rightAdapter.setData(rightData);
      }
    });
  }

  //左侧分类被点击了
  @Override
  public void onClassificationClick(Classification classification) {
    leftSelected = classification;
    //判断是否有下级，如果有下级，则使用已有数据
    if (classification.getChildren() != null && !classification.getChildren().isEmpty()) {
      rightAdapter.setData(classification.getChildren());
    }
    //如果没有，则从服务器获取下级
    else {
      getSubClassification(classification.getId());
    }
  }

  //右侧叶子被点击了
  @Override
  public void onLeafClick(Classification data) {
    Intent intent = new Intent(BookClassificationActivity.this, BookListActivity.class);
    intent.putExtra("type", BookListActivity.TYPE_CLASSIFICATION);
    intent.putExtra("param", data.getId());
    // An empty string is sent when no left entry has been selected yet.
    intent.putExtra("param2", leftSelected == null ? "" : leftSelected.getName());
    startActivity(intent);
  }
}
