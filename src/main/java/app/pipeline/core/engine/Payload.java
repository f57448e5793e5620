package app.pipeline.core.engine;

/**
 * A type of the pipeline engine that TransformSet and Transformer name; nothing else in the app uses it, so it declares no members.
 */
public interface Payload<T> {
}
