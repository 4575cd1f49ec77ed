package com.telletix.dpa.alert.groups;

/**
 * Empty event, which is triggered when change in Alert groups is made.
 * Implementation is empty because we only notify that a change is made.
 */
public class AlertGroupChangeEventImpl implements AlertGroupChangeEvent {
    /**
     * Fixed serialization id, so the wire form of this fieldless event stays compatible while the
     * class is unchanged.
     */
    private static final long serialVersionUID = -1361892602856983490L;
}
