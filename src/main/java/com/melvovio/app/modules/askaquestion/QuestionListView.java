/*
 * Callback through which a caller hands question records over for display.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.DataRecord;

import java.util.List;

public interface QuestionListView {
    void setQuestions(List<DataRecord> questions, boolean scrollToPosition);
}
