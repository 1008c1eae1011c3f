/*
 * Lists audio attachments in a RecyclerView, one item_audio row each with artist, title, duration
 * and a check mark. Tapping a row toggles its selection, with at most ten rows selected at once.
 * Selection is kept in checkedList, matched to mItems by index, and getSelected walks both lists
 * together. The supplied RecyclerView is hidden whenever the adapter has no items and shown
 * otherwise, checked at construction and after each add or remove.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentsCheckedMusicAdapter extends RecyclerView.Adapter<AttachmentsCheckedMusicAdapter.SimpleViewHolder> {
    public static final String IMAGE     = "IMAGE";
    /**
     * Key for an item's kind. Only items whose TYPE equals TYPE_AUDIO get artist, title and
     * duration filled in.
     */
    public static final String TYPE = "TYPE";
    
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    
    private final Context mContext;
    private final List<Map<String, Object>> mItems;
    
    private Integer widthScreen;
    private Integer numColumns;
    private final RecyclerView attachmentsTWV;
    
    /**
     * Entry i is the checked state of mItems entry i. onBindViewHolder and getSelected rely on
     * that index match.
     */
    private List<Boolean> checkedList = new ArrayList<>();
    
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final ImageView  playBTN;
        public final ImageView  stateIV;
        public final TextView   authorTV;
        public final TextView   nameTrackTV;
        public final TextView   durationTV;
        private final LinearLayout rootLL;
    
    
        public SimpleViewHolder(View view) {
            super(view);
            playBTN = view.findViewById(R.id.playBTN);
            stateIV = view.findViewById(R.id.stateIV);
            authorTV = view.findViewById(R.id.authorTV);
            nameTrackTV    = view.findViewById(R.id.nameTrackTV);
            durationTV = view.findViewById(R.id.durationTV);
            rootLL = view.findViewById(R.id.rootLL);
        }
    }
    
    
    // Constructor
    public AttachmentsCheckedMusicAdapter(Context context, RecyclerView attachmentsTWV) {
        mContext = context;
        mItems = new ArrayList<>();
        
        this.attachmentsTWV = attachmentsTWV;
        
        checkUploadAttachments();
    }
    
    public void addItems(List<Map<String, Object>> objs) {
        // Adds one false entry per item to keep checkedList as long as mItems. onBindViewHolder
        // reads checkedList at every bound position. addItem does not change checkedList;
        // removeItem drops the item's entry with it.
        for (Map<String, Object> o : objs) {
            addItem(o);
            checkedList.add(false);
        }
    }
    
    public void addItem(Map<String, Object> obj) {
        mItems.add(obj);
        notifyItemInserted(mItems.size() - 1);
        
        checkUploadAttachments();
    }
    
    /**
     * Removes from both lists at the same index so later entries stay matched.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        checkedList.remove(position);
        notifyItemRemoved(position);
        
        checkUploadAttachments();
    }
    
    /**
     * Public, so callers can recheck visibility after changing items outside these methods.
     */
    public void checkUploadAttachments() {
        if (getItemCount() == 0) {
            attachmentsTWV.setVisibility(View.GONE);
        } else {
            attachmentsTWV.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Walks checkedList in order, so [true, false, true] returns items 0 and 2 in list order. The
     * result is rebuilt on every call.
     */
    public List<Map<String, Object>> getSelected() {
        List<Map<String, Object>> list = new ArrayList<>();
        
        int i = 0;
        for (Boolean checked : checkedList) {
            if (checked) {
                list.add(mItems.get(i));
            }
            i++;
        }
        
        return list;
    }
    
    public void setAllUnselected() {
        // Rebuilds one false per current item and rebinds every row.
        checkedList = new ArrayList<>();
        for (Map<String, Object> o : mItems) {
            checkedList.add(false);
        }
    
        notifyDataSetChanged();
    }
    
    @Override
    public AttachmentsCheckedMusicAdapter.SimpleViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_audio, parent, false);
        
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        Map<String, Object> tune = mItems.get(position);

        if (tune.get(TYPE) != null && tune.get(TYPE).equals(TYPE_AUDIO)) {
            if (tune.get("artist") != null) {
                holder.authorTV.setText(tune.get("artist").toString());
            }

            if (tune.get("title") != null) {
                holder.nameTrackTV.setText(tune.get("title").toString());
            }

            if (tune.get("duration") != null) {
                // duration must be a boxed Integer or the cast throws. For 185 seconds: 185 / 60.0
                // = 3.08 gives 3, and 185 % 60.0 = 5.0 gives 5, shown as "03:05".
                Integer min = (int) Math.abs((Integer) tune.get("duration") / 60.0);
                Integer sec = (int) ((Integer) tune.get("duration") % 60.0);

                // Pads to two digits only below 10; a minute count above 99 shows all its digits.
                String mins = (min < 10 ? "0" : "") + min;
                String secs = (sec < 10 ? "0" : "") + sec;

                holder.durationTV.setText(mins + ":" + secs);
            }
        }

        // Throws if checkedList has no entry for this position.
        if (checkedList.get(position)) {
            holder.stateIV.setImageResource(R.drawable.ic_check_fill_24dp);
        } else {
            holder.stateIV.setImageResource(R.drawable.ic_check_empty_gray_24dp);
        }
    
        holder.stateIV.setVisibility(View.VISIBLE);
    
        // The position is read at tap time: rows below a removed one move up without a rebind.
        holder.rootLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tempPosition = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the layout is pending; the tap is
                // ignored.
                if (tempPosition == RecyclerView.NO_POSITION) return;
                // The limit applies only to selecting, unselecting is always allowed
                if (!checkedList.get(tempPosition) && getSelected().size() >= 10) {
                    // Reached only when an unchecked row is tapped while ten rows are already
                    // selected.
                    Toast.makeText(mContext, "Максимум 10 вложений", Toast.LENGTH_LONG).show();
                } else {
                    checkedList.set(tempPosition, !checkedList.get(tempPosition));
                    // Rebinds only the tapped row so its check icon switches.
                    notifyItemChanged(tempPosition);
                }
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return mItems.size();
    }
    
    public void setWidthScreen(Integer widthScreen) {
        this.widthScreen = widthScreen;
    }
    
    public void setNumColumns(Integer numColumns) {
        this.numColumns = numColumns;
    }
    
    
}
