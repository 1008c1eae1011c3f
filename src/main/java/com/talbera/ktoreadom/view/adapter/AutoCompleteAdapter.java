package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.talbera.ktoreadom.R;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
    
    private final LayoutInflater lInflater;
    
    /**
     * setData only swaps this reference. The view is refreshed the next time a filter pass
     * publishes results.
     */
    private List<Address> mData = new ArrayList<>();
    
    public AutoCompleteAdapter(Context context) {
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }
    
    @Override
    public String getItem(int position) {
        // An address of one line shows that line alone.
        return (mData.get(position).getAddressLine(1) != null ? mData.get(position).getAddressLine(1) + ", " : "")
                + mData.get(position).getAddressLine(0);
    }
    
    public Address getItemAddress(int position) {
        return mData.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        
        if (view == null) {
            view = lInflater.inflate(R.layout.auto_complete_item, parent, false);
        }
        
        TextView textTV = view.findViewById(R.id.textTV);
    
        textTV.setText(getItem(position));
    
        return view;
    }
    
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                
                // A null constraint leaves count at 0, so publishResults invalidates the list.
                if (constraint != null) {
                    // The list goes into the results only for its count; publishResults does not
                    // read values, and the rows come from mData.
                    filterResults.values = mData;
                    filterResults.count = mData.size();
                }
                
                return filterResults;
            }
            
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
    
    public void setData(List<Address> data) {
        // Takes the list by reference without copying or notifying.
        mData = data;
    }
}
