/*
 * RecyclerView adapter that shows a list of books as cards with cover, title, author, blurb, date
 * and price. Callers fill it through setData or addData. Creating the first holder caches the
 * localized labels that binding then prefixes to text. Text fields are rendered from HTML, with
 * the optional highlight word and any em tags turned red. A tap on a card reports that card's Book
 * to the listener.
 */
package com.jr.bookstore.book;

import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.pub.Tools;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.MyHolder> {
  //日期格式化对象
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
  //数据集
  private ArrayList<Book> data = new ArrayList<>();
  //被点击时的回调接口
  private OnBookClickListener onBookClickListener;
  //高亮文字
  private String highlightWord;
  //作者标签
  private String labelAuthor;
  //出版日期标签
  private String labelDate;
  //货币符号
  private String moneySymbol;

  //可以由外界指定高亮标记
  public BookAdapter(String highlightWord, OnBookClickListener onBookClickListener) {
    this.highlightWord = highlightWord;
    this.onBookClickListener = onBookClickListener;
  }

  //不指定高亮标记
  public BookAdapter(OnBookClickListener onBookClickListener) {
    this.onBookClickListener = onBookClickListener;
  }

  //设置书籍数据
  public void setData(ArrayList<Book> data) {
    // A null list clears the current list in place. A non-null list is stored by reference, not
    // copied, so later addData calls grow the caller's own list.
    if (data == null) {
      this.data.clear();
    } else {
      this.data = data;
    }
    notifyDataSetChanged();
  }

  //新增数据
  public void addData(ArrayList<Book> data) {
    if (data != null && !data.isEmpty()) {
      // The old size is read before addAll so that the inserted range starts at the old end. For
      // example, 10 existing items plus 5 new ones gives notifyItemRangeInserted(10, 5).
      int size = this.data.size();
      this.data.addAll(data);
      notifyItemRangeInserted(size, data.size());
    }
  }

  //创建Holder
  @NonNull
  @Override
  public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    //获取货币符号，以及一些不变的标签，放在此处是为了减少重复赋值
    if (moneySymbol == null) {
      // Strings are loaded only once, when the first holder is created. Binding always follows
      // creation, so the labels are set before onBindViewHolder uses them.
      moneySymbol = parent.getContext().getString(R.string.money_symbol);
      labelAuthor = parent.getResources().getString(R.string.label_author);
      labelDate = parent.getResources().getString(R.string.label_publishing_date);
    }
    return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_book, parent, false));
  }

  //为holder绑定数据
  @Override
  public void onBindViewHolder(@NonNull MyHolder holder, int position) {
    //从数据集中获取这一条的数据
    Book data = this.data.get(position);

    //图片
    Glide.with(holder.coverIv.getContext())
        //为这个Glide设置默认的RequestOptions
        .setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail).placeholder(R.drawable.img_default))
        .load(data.getBookImg())
        .into(holder.coverIv);
    //书名
    holder.nameTv.setText(transHtmlContent(data.getOriginalBookName()));
    //作者
    holder.authorTv.setText(transHtmlContent(labelAuthor + data.getAuthor()));
    //内容介绍
    holder.blurbTv.setText(transHtmlContent(data.getOriginalBookIntroduction()));
    //出版日期
    holder.dateTv.setText(formatDate(data.getPublishDate()));

    //判断当前书籍是否有折扣
    if (data.isDiscount()) {
      //书籍售价
      holder.priceTv.setText(moneySymbol + data.getBookDiscountPrice());
      //书籍原价
      holder.originalPriceTv.setText(moneySymbol + data.getBookPrice());
      // Visibility is set in both branches because holders are recycled, and a row without a
      // discount may reuse a view whose original price was shown.
      holder.originalPriceTv.setVisibility(View.VISIBLE);
    } else {
      //书籍售价
      holder.priceTv.setText(moneySymbol + data.getBookPrice());
      //书籍原价
      holder.originalPriceTv.setVisibility(View.GONE);
    }
  }

  //将一个数字字符串（可能为科学计数法）转换为long，然后再转成yyyy-MM-dd格式
  private String formatDate(String time) {
    try {
      // BigDecimal accepts scientific notation, for example "1.5E12" becomes "1500000000000"
      // before parseLong. A fractional result such as "15.5", a null or any other bad input falls
      // to the catch and shows only the label.
      return labelDate + dateFormat.format(Long.parseLong(new BigDecimal(time).toPlainString()));
    } catch (Exception e) {
      return labelDate;
    }
  }

  //带Html标签的字符串处理，并且处理搜索关键字高亮
  private CharSequence transHtmlContent(String originalStr) {
    //带有高亮内容
    if (!TextUtils.isEmpty(highlightWord)) {
      // This is a plain case-sensitive substring replace, so every occurrence of the word is
      // wrapped in red, including occurrences inside existing tags.
      originalStr = originalStr.replace(highlightWord, "<font color=\"red\">" + highlightWord + "</font>");
    }
    // Em markers in the source text are also turned into red font before the HTML is parsed.
    return Tools.transHtmlContent(originalStr.replace("<em>", "<font color=\"red\">").replace("</em>", "</font>"));
  }

  //获取数据集大小
  @Override
  public int getItemCount() {
    return data.size();
  }

  //书籍条目的Holder
  class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    //封面
    final ImageView coverIv;
    //书名
    final TextView nameTv;
    //作者
    final TextView authorTv;
    //内容介绍
    final TextView blurbTv;
    //出版日期
    final TextView dateTv;
    //折后价
    final TextView priceTv;
    //原价（有折扣时有值）
    final TextView originalPriceTv;

    MyHolder(View itemView) {
      super(itemView);
      coverIv = itemView.findViewById(R.id.iv_cover);
      nameTv = itemView.findViewById(R.id.tv_book_name);
      authorTv = itemView.findViewById(R.id.tv_author);
      blurbTv = itemView.findViewById(R.id.tv_blurb);
      dateTv = itemView.findViewById(R.id.tv_date);
      priceTv = itemView.findViewById(R.id.tv_price);
      originalPriceTv = itemView.findViewById(R.id.tv_original_price);
      // Draws the original price with a strike-through line.
      originalPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      if (onBookClickListener != null) {
        // The layout position can be NO_POSITION while the list is changing. The check prevents
        // data.get(-1).
        int pos = getLayoutPosition();
        if (pos != RecyclerView.NO_POSITION) {
          // data here is the adapter's current list, so the Book reported is the one at the tapped
          // row now.
          onBookClickListener.onBookClick(data.get(pos));
        }
      }
    }
  }

  //书籍被点击的回调
  public interface OnBookClickListener {
    void onBookClick(Book data);
  }
}
