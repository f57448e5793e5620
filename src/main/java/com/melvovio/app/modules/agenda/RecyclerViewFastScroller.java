package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The A-Z index beside the alphabetical agenda. It lists the letters of the loaded sessions;
 * tapping a letter scrolls the agenda list to that letter's header row. With highlighting on, the
 * letter of the row at the top of the list is shown bold while the list scrolls.
 */
public class RecyclerViewFastScroller extends FrameLayout implements AlphabetAdapter.OnLetterClickListener {

    /**
     * Gives the text of a list row: the session name or the header text. The scroller takes the
     * first letter of the top row's text to find the letter to highlight.
     */
    public interface BubbleTextProvider {
        String getHeaderText(int position);
    }

    private final RecyclerView letterList;
    private final AlphabetAdapter letterAdapter;
    private RecyclerView recyclerView;
    private List<AgendaItem> items = new ArrayList<>();
    private List<AlphaSection> sections = new ArrayList<>();
    private boolean highlightCurrent;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            updateCurrentSection();
        }
    };

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        letterList = new RecyclerView(context);
        letterList.setLayoutManager(new LinearLayoutManager(context));
        letterAdapter = new AlphabetAdapter(context, sections);
        letterAdapter.setLetterListener(this);
        letterList.setAdapter(letterAdapter);
        addView(letterList, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Attaches the scroller to the agenda list and the rows it shows. A list attached before is
     * released.
     */
    public void setRecyclerView(RecyclerView recyclerView, List<AgendaItem> items) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        this.items = items == null ? new ArrayList<AgendaItem>() : items;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Shows the letters. highlightCurrent makes the letter of the top row bold, now and while
     * the list scrolls.
     */
    public void setSections(List<AlphaSection> sections, boolean highlightCurrent) {
        this.sections = sections == null ? new ArrayList<AlphaSection>() : sections;
        this.highlightCurrent = highlightCurrent;
        letterAdapter.setWords(this.sections);
        updateCurrentSection();
    }

    /**
     * Scrolls the list so the header row of the letter is at the top. A letter without a header
     * row leaves the list where it is.
     */
    @Override
    public void onLetterClick(int letterIndex, int position) {
        if (recyclerView == null || position < 0 || position >= sections.size()) {
            return;
        }
        String letter = sections.get(position).text;
        for (int row = 0; row < items.size(); row++) {
            AgendaItem item = items.get(row);
            if (item instanceof TextAgendaItem && letter != null && letter.equalsIgnoreCase(((TextAgendaItem) item).getText())) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(row, 0);
                } else {
                    recyclerView.scrollToPosition(row);
                }
                return;
            }
        }
    }

    /**
     * Marks the letter of the first visible row bold and every other letter normal. Names
     * starting with a digit belong to "#", as in the grouping of the agenda.
     */
    private void updateCurrentSection() {
        if (!highlightCurrent || recyclerView == null || sections.isEmpty()
                || !(recyclerView.getAdapter() instanceof BubbleTextProvider)
                || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int top = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        String text = ((BubbleTextProvider) recyclerView.getAdapter()).getHeaderText(Math.max(top, 0));
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        String letter = text.trim().substring(0, 1).toUpperCase();
        if (Character.isDigit(letter.charAt(0))) {
            letter = "#";
        }
        boolean changed = false;
        for (AlphaSection section : sections) {
            boolean bold = letter.equalsIgnoreCase(section.text);
            if (section.bold != bold) {
                section.bold = bold;
                changed = true;
            }
        }
        if (changed) {
            letterAdapter.notifyDataSetChanged();
        }
    }
}
