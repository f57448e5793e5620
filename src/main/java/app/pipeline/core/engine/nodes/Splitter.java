package app.pipeline.core.engine.nodes;

/**
 * A node type of the pipeline engine that only TransformSet's hooks name; it declares no members.
 */
public interface Splitter {
}
