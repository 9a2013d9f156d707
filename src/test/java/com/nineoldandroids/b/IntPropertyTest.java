package com.nineoldandroids.b;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An int property set through the generic setter reaches its int setter. */
public class IntPropertyTest {
    @Test(timeout = 5000)
    public void boxedValueReachesIntSetter() {
        final int[] target = new int[1];
        Property<int[], Integer> property = new IntProperty<int[]>("value") {
            @Override
            public void setValue(int[] object, int value) {
                object[0] = value;
            }

            @Override
            public Integer get(int[] object) {
                return object[0];
            }
        };
        property.set(target, Integer.valueOf(42));
        assertEquals(42, target[0]);
    }
}
