package com.melvovio.app.modules.agenda.routing;

/**
 * This class holds a label and value.
 */
public class LabeledValue {
    /**
     * Plain mutable pair; both fields can be changed after construction.
     */
    public float value;
    public String label;
    public LabeledValue(float value, String label) {
        this.value = value;
        this.label = label;
    }
}
