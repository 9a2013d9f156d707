package com.nineoldandroids.b;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An int property set through the generic setter reaches its int setter. */
public class bTest {
    @Test(timeout = 5000)
    public void boxedValueReachesIntSetter() {
        final int[] target = new int[1];
        c<int[], Integer> property = new b<int[]>("value") {
            @Override
            public void a(int[] object, int value) {
                object[0] = value;
            }

            @Override
            public Integer a(int[] object) {
                return object[0];
            }
        };
        property.a(target, Integer.valueOf(42));
        assertEquals(42, target[0]);
    }
}
