package at.alsanix.alsanix;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * ScanListAdapter is an adapter which is used for binding Scan data
 * to their corresponding views.
 */
public class ScanListAdapter
        extends RecyclerView.Adapter<ScanListAdapter.ViewHolder> {

    // Reference to the data set referred through the adapter
    private List<Scan> mDataset;
    /**
     * Used for its FragmentManager. It must also implement CommentChangeDialogListener, since the
     * dialog casts its activity.
     */
    private Activity mActivity;

    public interface ScanClickListener {
        void onScanClick(String scanComment, Date scanTime, int listPos);
    }

    /**
     * Pass all necessary data to the constructor
     *
     * @param myDataset Containing the data to populate views to be used
     *                  by RecyclerView.
     * @param activity  Activity used to show the comment dialog
     */
    public ScanListAdapter(List<Scan> myDataset, Activity activity) {
        // The list is held by reference, so changes made by its owner show up once the adapter is
        // notified.
        mDataset = myDataset;
        mActivity = activity;
    }

    /**
     * Inflates a XML layout to a View and returns a ViewHolder
     *
     * @param parent refers to the parent view (RecyclerView)
     * @param viewType
     * @return a View Holder containing the View to be inserted
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate a new View from our resources
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.scan_item_view, parent, false);

        //Pass the inflated View instance to the ViewHolder class
        ViewHolder vh = new ViewHolder(v, mActivity);
        return vh;
    }

    /**
     * Called by LayoutManager to replace the contents of a View Holder.
     *
     * @param holder DataBinding is done here in this View Holder
     * @param position LayoutManager can give this position to fully access
     *      data elements
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Getting the String representation of the Date objects
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        // Formats in the default locale with medium date and time styles. scan_time must be
        // non-null.
        String scan_time_string = df.format(mDataset.get(position).scan_time);

        // Set the fetched scans to the views
        holder.tvScanTime.setText(scan_time_string);
        holder.tvScanComment.setText(mDataset.get(position).scan_comment);
        holder.scan = mDataset.get(position) ;
        // Records the position at bind time. After inserts at index 0 it stays stale until the row
        // is rebound.
        holder.position = position;
    }

    /**
     * Provides reference to size of input data set (invoked by the LayoutManager)
     *
     * @return the size of the data set referenced by the adapter.
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * ViewHolder class is able to refer the data item view (invisible wrapper)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View scanItemView;
        public TextView tvScanTime;
        public TextView tvScanComment;
        private Activity mActivity;
        public Scan scan;
        public int position;

        public ViewHolder(View v, Activity activity) {
            super(v);
            mActivity = activity;

            //TextViews are able to display our data
            tvScanTime = (TextView) v.findViewById(R.id.scan_time);
            tvScanComment = (TextView) v.findViewById(R.id.scan_comment);
            scanItemView = v;

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            DialogFragment mCommentChangeDialog = new CommentChangeDialog();
            Bundle args = new Bundle();
            args.putString(CommentChangeDialog.KEY_ORIGINAL_STRING, scan.scan_comment);
            args.putInt(CommentChangeDialog.KEY_SCAN_LIST_POSITION, position);
            mCommentChangeDialog.setArguments(args);

            //Show dialog for editing comment
            mCommentChangeDialog.show(mActivity.getFragmentManager(), "CommentChangeDialog");
        }
    }
}
