package app.pipeline.transform;

/**
 * The result type that one TransformSet hook hands back unchanged; nothing else uses it, so it declares no members.
 */
public interface PollQuestionResult {
}
