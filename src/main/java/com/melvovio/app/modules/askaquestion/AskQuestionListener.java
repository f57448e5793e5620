/*
 * Callbacks for a question request; progress arrives as a count out of a maximum, and every other
 * callback except onLoaded hands over an untyped Object.
 */
package com.melvovio.app.modules.askaquestion;

public interface AskQuestionListener {
    void onProgressChanged(int progress, int max);

    void onComplete(Object obj);

    void onRetry(Object obj);

    void onCancel(Object obj);

    void onError(Object obj);

    void onStart(Object obj);

    void onResult(Object obj);

    void onSubmit(Object obj);

    void onLoad(Object obj);

    void onUpdate(Object obj);

    void onAttach(Object obj);

    void onLoaded();

    void onFinishData(Object obj);

    void onPreview(Object obj);

    void onDismiss(Object obj);
}
