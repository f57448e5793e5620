package app.pipeline.core.engine;

/**
 * The checked exception that Transformer.process declares; nothing in the app throws it.
 */
public class TransformException extends Exception {
}
