package app.pipeline.core.engine.steps;

/**
 * A step of the pipeline engine that only TransformSet's list hook names; it declares no members.
 */
public interface Step {
}
