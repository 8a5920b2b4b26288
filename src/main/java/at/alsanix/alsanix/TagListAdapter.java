package at.alsanix.alsanix;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows tags in a list and filters them by name. mDataset is what is displayed; origDataset is the
 * unfiltered list every filter starts from.
 */
public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.ViewHolder> implements Filterable{
    private List<Tag> mDataset;
    private List<Tag> origDataset;

    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps only the displayed list. origDataset is left alone, so clearing the text
                // brings back every tag.
                mDataset = (List<Tag>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Tag> filteredResults = null;
                if (constraint.length() == 0) {
                    // An empty constraint returns the original list object itself, not a copy.
                    filteredResults = origDataset;
                } else {
                    // Matching ignores case because both the constraint and each name are
                    // lowercased, e.g. "kit" matches "Kitchen Door".
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }

                FilterResults results = new FilterResults();
                results.values = filteredResults;

                return results;
            }

            protected List<Tag> getFilteredResults(String constraint) {
                List<Tag> results = new ArrayList<>();

                for (Tag item : origDataset) {
                    if (item.tag_name.toLowerCase().contains(constraint)) {
                        results.add(item);
                    }
                }
                return results;
            }
        };
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView tvTagId;
        public TextView tvTagName;
        public TextView tvTagLastScanDate;
        public TextView tvTagLastScanComment;
        public Tag tag;
        public View tagItemView;
        public ViewHolder(View v) {
            super(v);
            tvTagName = (TextView)v.findViewById(R.id.tag_name);
            tvTagLastScanDate = (TextView)v.findViewById(R.id.tag_last_scan_date);
            tvTagLastScanComment = (TextView)v.findViewById(R.id.tag_last_scan_comment);
            tagItemView = v;
            v.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(view.getContext(), TagView.class);
            // Only the key is passed on; TagView loads the tag by this key.
            intent.putExtra(TagList.EXTRA_TAG_KEY, tag.tag_key);
            view.getContext().startActivity(intent);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public TagListAdapter(List<Tag> myDataset) {
        // Both fields start as the same list object, so changes to the passed list show up while
        // no filter is applied.
        mDataset = myDataset;
        origDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TagListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tag_item_view, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.tag = mDataset.get(position);
        holder.tvTagName.setText(mDataset.get(position).tag_name);
        // A missing scan time is replaced in the shared Tag by the epoch so the formatter always
        // gets a date. It then shows as about 1 Jan 1970 in local time.
        if (mDataset.get(position).tag_last_scan_time  == null)
            mDataset.get(position).tag_last_scan_time = new Date(0);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        String scan_time_string = df.format(mDataset.get(position).tag_last_scan_time);
        holder.tvTagLastScanDate.setText(scan_time_string);
        holder.tvTagLastScanComment.setText(mDataset.get(position).tag_last_scan_comment);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
