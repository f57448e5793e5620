/*
 * Single-method contract: process a Logging into an Object, or throw TransformException.
 */
package app.pipeline.transform;

import app.pipeline.core.engine.Logging;
import app.pipeline.core.engine.TransformException;

public interface Transformer {

    public abstract Object process(Logging logging) throws TransformException;

}
