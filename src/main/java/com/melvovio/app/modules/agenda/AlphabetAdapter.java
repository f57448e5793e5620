/*
 * Shows letter sections as one text row each, bold when the section is flagged, and reports taps
 * through OnLetterClickListener with the section's index and the row position. setWords swaps in a
 * new list and redraws all rows; a null list shows no rows.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.mkusapp300000470.R;

import java.util.List;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.AlphabetViewHolder> {
    private List<AlphaSection> words;
    private OnLetterClickListener letterListener;
    public AlphabetAdapter(Context context, List<AlphaSection> words) {
        this.words = words;
    }

    @Override
    public int getItemCount() {
        if(words==null) return 0;
        return words.size();
    }

    public void setLetterListener(OnLetterClickListener listener) {
        this.letterListener = listener;
    }


    public void setWords(List<AlphaSection> words) {
        this.words = words;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AlphabetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alphabet_layout, parent, false);
        return new AlphabetViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AlphabetViewHolder holder, int position) {
        // words is non-null here, because getItemCount reports zero for a null list and no row is
        // then bound.
        AlphaSection word = words.get(position);
        holder.bind(word,position);
    }

    public class AlphabetViewHolder extends RecyclerView.ViewHolder {
        TextView wordView;

        public AlphabetViewHolder(View v) {
            super(v);
            wordView = v.findViewById(R.id.tv_word);
        }

        /**
         * A null section or null text binds nothing. setTypeface with a null typeface applies the
         * style to the default font.
         */
        public void bind(AlphaSection section,int position) {
            if (section !=null){
                String word = section.text;
                if (word == null) return;
                wordView.setText(word);
                wordView.setTypeface(null, section.bold ? Typeface.BOLD : Typeface.NORMAL);
                wordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps before a listener is set are ignored; after that, the section's own
                        // index and the position captured at bind time are passed on.
                        if (letterListener == null) return;
                        letterListener.onLetterClick(section.index,position);
                    }
                });
            }

        }
    }

    public interface OnLetterClickListener {
        void onLetterClick(int letterIndex,int position);
    }
}
