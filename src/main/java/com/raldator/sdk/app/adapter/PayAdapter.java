/*
 * Shows PayBean payment options in a RecyclerView and keeps at most one of them checked after the
 * user taps a row. Each row and its radio button share one click listener, which is built in the
 * constructor. That listener learns which row was tapped from the view tag that setData writes on
 * every bind. Tapping an unchecked row clears every check, checks the tapped bean, redraws the
 * rows and then hands the bean to the OnItemClickListener.
 */
package com.raldator.sdk.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.raldator.sdk.R;
import com.raldator.sdk.app.Iinterface.OnItemClickListener;
import com.raldator.sdk.app.model.PayBean;
import com.raldator.sdk.app.widget.ui.MyRadioButton;

import java.util.List;

public class PayAdapter  extends RecyclerView.Adapter<PayAdapter.Vh> {
    private Context mContext;
    private LayoutInflater inflater;
    private List<PayBean> mList;
    private OnItemClickListener<PayBean> mOnItemClickListener;
    /**
     * Built once in the constructor and reused by every holder, so each row and button reports to
     * the same code.
     */
    private View.OnClickListener mOnClickListener;

    public void setOnItemClickListener(OnItemClickListener<PayBean> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public PayAdapter(Context context, List<PayBean> list){
        mContext = context;
        inflater = LayoutInflater.from(context);
        mList = list;
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on a view whose tag is not set yet are ignored.
                Object tag = view.getTag();
                if (tag != null) {
                    int position = (int) tag;
                    PayBean payBean = mList.get(position);
                    // Tapping the option that is already checked does nothing and fires no
                    // callback.
                    if (payBean.isChecked()) {
                        return;
                    }
                    try {
                        int size = mList.size();
                        if(size<=0){
                            return;
                        }
                        // Every row is redrawn, not only the one that was unchecked, so all
                        // visible radio buttons show the cleared state.
                        for(int i=0;i<size;i++){
                             PayBean payBeanDelete = mList.get(i);
                             if(payBeanDelete.isChecked()){
                                 payBeanDelete.setChecked(false);
                             }
                             notifyItemChanged(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This is set after the clearing loop, so the tapped bean ends up as the only
                    // checked one.
                    payBean.setChecked(true);
                    notifyItemChanged(position);
                    // The listener is optional; without one, the tap only changes the checked
                    // state.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mList.get(position), position);
                    }
                }
            }
        };
    }

    @NonNull
    @Override
    public Vh onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new Vh(inflater.inflate(R.layout.raldator_item_view_pay,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(Vh vh, int i) {
        vh.setData(mList.get(i),i);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class Vh extends RecyclerView.ViewHolder{
        private ImageView mPayImg;
        private TextView mPayName;
        private MyRadioButton mPayImgButton;
        public Vh(@NonNull View view) {
            super(view);
            mPayImg = view.findViewById(R.id.pay_img);
            mPayName = view.findViewById(R.id.pay_name);
            mPayImgButton = view.findViewById(R.id.pay_img_button);
            // The button and the whole row share the listener, so tapping either one selects the
            // option.
            mPayImgButton.setOnClickListener(mOnClickListener);
            view.setOnClickListener(mOnClickListener);
        }

        void setData(PayBean payBean,int position){
            // Holders are recycled, so the position tag must be rewritten on each bind; the
            // listener casts it back to int to look up the bean.
            mPayImgButton.setTag(position);
            itemView.setTag(position);
            Picasso.with(mContext).load(payBean.getPayImg()).into(mPayImg);
            mPayName.setText(payBean.getPayName());
            mPayImgButton.doChecked(payBean.isChecked());
        }
    }
}
