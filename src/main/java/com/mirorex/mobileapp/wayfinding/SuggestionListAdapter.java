/*
 * Shows point suggestions as RecyclerView rows of names and reports a tapped row's point to a
 * listener, and also serves as a SectionIndexer keyed by first letters. A tap goes to the POI
 * listener when one is set. Otherwise the route listener receives it, as a start point when
 * isFromSuggestion is true or as a destination when it is false. getSections computes the
 * positions that getPositionForSection later reads.
 */
package com.mirorex.mobileapp.wayfinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvofen.mapping.model.PointOptions;
import com.mirorex.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestionListAdapter extends RecyclerView.Adapter<SuggestionListAdapter.MyViewHolder> implements SectionIndexer {


    public interface OnSelectSuggestionPoi {
        void onSelectPoi(PointOptions poi,boolean underlinePath);
    }

    public interface OnSelectSuggestionRoute {
        void onSelectStartRouteSuggestion(PointOptions poi);
        void onSelectDestinationRouteSuggestion(PointOptions poi);
    }

    private ArrayList<Integer> mSectionPositions;
    private List<PointOptions> suggestionList;
    private OnSelectSuggestionPoi callback;
    private OnSelectSuggestionRoute routeSuggestionCallback;
    /**
     * Set together with the route listener; true sends taps to onSelectStartRouteSuggestion
     * instead of the destination callback.
     */
    private boolean isFromSuggestion = false;

    public SuggestionListAdapter(List<PointOptions> listData) {
        suggestionList = listData;
    }

    public void setOnSuggestionSelectedListener(OnSelectSuggestionPoi listener) {
        callback = listener;
    }

    public void setOnRouteSuggestionSelectedListener(OnSelectSuggestionRoute listener, boolean isFromSuggestion) {
        routeSuggestionCallback = listener;
        this.isFromSuggestion = isFromSuggestion;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_row, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        PointOptions element = suggestionList.get(position);
        String suggestionText = element.getName();
        holder.suggestionTextView.setText(suggestionText);

        // The POI listener wins when both listeners are set, and with neither set a tap does
        // nothing. The POI callback always receives true as its second argument.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSelectPoi(suggestionList.get(position),true);
                }else if(routeSuggestionCallback != null){
                    if(isFromSuggestion) {
                        routeSuggestionCallback.onSelectStartRouteSuggestion(suggestionList.get(position));
                    }else{
                        routeSuggestionCallback.onSelectDestinationRouteSuggestion(suggestionList.get(position));
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return suggestionList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView suggestionTextView;
        public LinearLayout rowView;

        public MyViewHolder(View view) {
            super(view);
            suggestionTextView = (TextView) view.findViewById(R.id.row_name);
            rowView = view.findViewById(R.id.row_view);
        }
    }

    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<String>();
        // Rebuilt on each call, so getPositionForSection works only after getSections has run.
        mSectionPositions = new ArrayList<Integer>();
        for (int i = 0, size = suggestionList.size(); i < size; i++) {
            // Each name must be non-null and non-empty. For the names Apple, avocado and Bank, the
            // sections are A and B at positions 0 and 2, since a letter is recorded only the first
            // time it appears.
            String section = String.valueOf(suggestionList.get(i).getName().charAt(0)).toUpperCase();
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int i) {
        // Maps a section index to the first row with that letter; in the example above, section 1
        // gives position 2.
        return mSectionPositions.get(i);
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }
}
