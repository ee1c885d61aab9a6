/*
 * Binds a list of String arrays to RecyclerView rows of six centered text cells. Short arrays
 * leave the trailing cells blank, and entries past six are not shown. Each created row view gets
 * the next id from mMyId and passes clicks and long clicks to the listeners given through the
 * setters. getItemViewType returns the position, so the RecyclerView treats every row as its own
 * view type.
 */
package jp.co.dalrotix.smartgauge;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ClassCsvAdapter extends RecyclerView.Adapter<ClassCsvAdapter.MyViewHolder> {

    /**
     * The constructor stores the caller's list itself, so the caller's later changes to it show up
     * when the adapter is notified.
     */
    private ArrayList<String[]> mArrayList = new ArrayList<>();

    /**
     * Looks up the six cell views by id and gives each the same text size and centered gravity.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        final int miSeparator = 0;
        final int NRO_COL = 6;
        final int TEXT_SIZE = 16;
        public TextView[] mTextViews = new TextView[NRO_COL];
        int[] id = {R.id.textViewCsv00,R.id.textViewCsv01,R.id.textViewCsv02,R.id.textViewCsv03,R.id.textViewCsv04,R.id.textViewCsv05};
        public MyViewHolder(View v, int first) {
            super(v);
            for ( int i = 0 ;i<NRO_COL;i++){
                mTextViews[i] = v.findViewById(id[i]);
                if ( i >= NRO_COL ){
                    mTextViews[i].setVisibility(View.GONE);
                }
                mTextViews[i].setTextSize(TEXT_SIZE);
                mTextViews[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        }
        public TextView getTextView(int n) {
            return mTextViews[n];
        }
    }

    final int NRO_COL = 6;

    private OnBookCellClickListener MyListener;
    private View.OnClickListener mMyListener = null;
    private View.OnLongClickListener mMyLongListener = null;
    MyViewHolder mVHolder0;
    public Context mContext;
    private int mDbgSel = 0;

    /**
     * The number of columns shown is always NRO_COL (6).
     */
    public ClassCsvAdapter(ArrayList<String[]> myDataset,int nroCol,Context context) {
        //nroCol:カラムの数
        mArrayList = myDataset;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.csv2_item_layout, parent, false);
    // mVHolder0 only keeps the holder created most recently.
    mVHolder0 = new MyViewHolder(v,mMyId);
    // Ids start at 1 and rise by one for each view created, so the handlers can tell rows apart by
    // view.getId().
    v.setId(mMyId++);
    v.setOnClickListener(new View.OnClickListener(){
        public void onClick(View view) {
            if (mMyListener != null) {
                mMyListener.onClick(view);
            }
        }
    });
    v.setOnLongClickListener(new View.OnLongClickListener(){
        public boolean onLongClick(View view) {
            if (mMyLongListener != null) {
                mMyLongListener.onLongClick(view);
            }
            // Returning true marks the long click as consumed, even when no listener is set.
            return true;
        }
    });
    return mVHolder0;
    }

    interface OnBookCellClickListener {
        void onItemClick(int position);
    }

    private int mMyId = 1;
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        int i;
        // Cells past the end of a row's array are cleared, so a reused holder never shows text
        // from another row.
        for(i = 0;i<NRO_COL;i++){
            if (i >= mArrayList.get(position).length ){
                holder.getTextView(i).setText("");
            } else {
                holder.getTextView(i).setText(mArrayList.get(position)[i]);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    // リスナーを登録するメソッド
    public void setOnItemClickListener(View.OnClickListener listener) {
        mMyListener = listener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        mMyLongListener = listener;
    }

    public void setRowColor(int iRow){

    }

    @Override
    public long getItemId(int position) {
        // The position is used as the stable id.
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        return position;
    }
    
    final int miSeparator0 = 0;
}
