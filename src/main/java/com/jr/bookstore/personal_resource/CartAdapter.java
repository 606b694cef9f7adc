/*
 * Backs the shopping-cart list: it keeps its own copy of the cart items and draws each one as a
 * row with a checkbox, cover, name, type label and price. It reports checkbox, delete and row taps
 * to an OnCartClickListener. Selection is stored on the CartItem objects themselves, so a checkbox
 * tap writes into the item, and checkAll, allChecked, checkable and checkItems read or change that
 * same flag. Items marked under are kept out of selection: checkAll skips them, allChecked and
 * checkable ignore them, and binding clears their flag.
 */
package com.jr.bookstore.personal_resource;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.R;
import com.jr.bookstore.model.CartItem;
import com.jr.bookstore.pub.Constants;

import java.util.ArrayList;

class CartAdapter extends RecyclerView.Adapter<CartAdapter.MyHolder>{

    /**
     * Strings and colours are loaded by the first onCreateViewHolder call and then reused by every
     * bind.
     */
    private String moneySymbol, typeOnline, typeDownload;
    private int colorOnline, colorDownload;

    private OnCartClickListener onCartClickListener;
    /**
     * The adapter owns this list; setData copies into it rather than keeping the caller's list.
     */
    private ArrayList<CartItem> data = new ArrayList<>();

    CartAdapter(OnCartClickListener onCartClickListener) {
        this.onCartClickListener = onCartClickListener;
    }

    /**
     * Replaces all rows. Null or empty input leaves the list empty, and a full refresh is still
     * sent.
     */
    void setData(ArrayList<CartItem> source){
        data.clear();
        if (source != null && !source.isEmpty()){
            data.addAll(source);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the current rows. startIndex is read before addAll so the notice covers only
     * the new rows: 10 rows plus 5 gives notifyItemRangeInserted(10, 5). Null or empty input sends
     * no notice.
     */
    void addData(ArrayList<CartItem> source){
        if (source != null && !source.isEmpty()){
            int startIndex = data.size();
            data.addAll(source);
            notifyItemRangeInserted(startIndex, source.size());
        }
    }

    /**
     * Matches by id rather than by object and removes only the first hit. If no id matches,
     * nothing changes.
     */
    void removeData(CartItem cartItem){
        for (int i = 0; i < data.size(); i++){
            if (TextUtils.equals(cartItem.getId(), data.get(i).getId())){
                data.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Redraws every row because any visible checkbox may have changed.
     */
    void checkAll(boolean checked){
        for (CartItem item : data){
            if (!item.isUnder()){
                item.setChecked(checked);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true only when at least one selectable item exists and every selectable item is
     * checked; the first unchecked one returns false at once. For example, under, checked, checked
     * gives true, while a list holding only under items gives false because the count stays 0.
     */
    boolean allChecked(){
        int checkCount = 0;
        for (CartItem item : data){
            if (item.isUnder()){
                continue;
            }
            if (item.isChecked()){
                checkCount++;
            } else {
                return  false;
            }
        }
        return checkCount > 0;
    }

    boolean checkable(){
        int checkableCount = 0;
        for (CartItem item : data){
            if (!item.isUnder()){
                checkableCount++;
            }
        }
        return checkableCount > 0;
    }

    /**
     * Returns a new list of the checked items in list order; the items themselves are shared with
     * the adapter, not copied.
     */
    ArrayList<CartItem> checkItems(){
        ArrayList<CartItem> cartItems = new ArrayList<>();
        for (CartItem item : data){
            if (item.isChecked()){
                cartItems.add(item);
            }
        }
        return cartItems;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (moneySymbol == null) {
            moneySymbol = parent.getResources().getString(R.string.money_symbol);

            typeOnline = parent.getResources().getString(R.string.text_read_online);
            typeDownload = parent.getResources().getString(R.string.text_read_downloaded);
            colorOnline = ContextCompat.getColor(parent.getContext(), R.color.colorPrimary);
            colorDownload = ContextCompat.getColor(parent.getContext(), R.color.colorSecondary);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_cart, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        CartItem cartItem = data.get(position);
        holder.checkBox.setChecked(cartItem.isChecked());

        // The type string picks the label, the colour and the crop. An unknown type gets an empty
        // label and FIT_CENTER, so the whole image stays visible.
        if (TextUtils.equals(cartItem.getType(), Constants.ResourceTypeSpec.ONLINE.getValue())){
            holder.typeTv.setText(typeOnline);
            holder.typeTv.setTextColor(colorOnline);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (TextUtils.equals(cartItem.getType(), Constants.ResourceTypeSpec.DOWNLOAD.getValue())){
            holder.typeTv.setText(typeDownload);
            holder.typeTv.setTextColor(colorDownload);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            holder.typeTv.setText("");
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        Glide.with(holder.imageView.getContext()).setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail)
                .placeholder(R.drawable.img_default)).load(cartItem.getProUrl()).into(holder.imageView);
        holder.nameTv.setText(cartItem.getProName());

        String price = moneySymbol+cartItem.getProPrice();
        holder.priceTv.setText(price);

        // Items taken off the shelf cannot be selected
        if (cartItem.isUnder()){
            holder.offMark.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkBox.setClickable(false);
            // Clearing the flag stops a hidden checkbox from leaving the item among checkItems'
            // results.
            cartItem.setChecked(false);
        } else {
            holder.offMark.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setClickable(true);
        }
        // equals is called on the VIDEO constant, so a null resource type simply hides the marker.
        holder.videoIcon.setVisibility(Constants.ResourceType.VIDEO.getValue().equals(cartItem.getResourceType()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        final CheckBox checkBox;
        final ImageView imageView;
        final TextView nameTv;
        final TextView typeTv;
        final TextView priceTv;
        final View offMark, videoIcon;
        MyHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            imageView = itemView.findViewById(R.id.image_view);
            nameTv = itemView.findViewById(R.id.tv_name);
            typeTv = itemView.findViewById(R.id.tv_type);
            priceTv = itemView.findViewById(R.id.tv_price);
            offMark = itemView.findViewById(R.id.off_mark);
            videoIcon = itemView.findViewById(R.id.iv_video_icon);
            checkBox.setOnClickListener(this);
            itemView.findViewById(R.id.btn_delete).setOnClickListener(this);
            itemView.findViewById(R.id.lo_item).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the row is being removed or the data is changing, so
            // the tap is ignored rather than indexing data with -1.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION){
                CartItem cartItem = data.get(position);
                if (v.getId() == R.id.checkbox){
                    // The checkbox has already toggled itself, so its new state is copied into the
                    // item before the listener reads it.
                    cartItem.setChecked(checkBox.isChecked());
                    if (onCartClickListener != null){
                        onCartClickListener.onCheckChange(cartItem);
                    }
                } else if (v.getId() == R.id.btn_delete){
                    if (onCartClickListener != null){
                        onCartClickListener.onDeleteClick(cartItem);
                    }
                } else if (v.getId() == R.id.lo_item){
                    if (onCartClickListener != null){
                        onCartClickListener.onCartItemClick(cartItem);
                    }
                }
            }
        }
    }

    interface OnCartClickListener{
        void onCheckChange(CartItem cartItem);
        void onDeleteClick(CartItem cartItem);
        void onCartItemClick(CartItem cartItem);
    }
}
