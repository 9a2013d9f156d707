package com.nineoldandroids.b;

public abstract class a_2<T> extends c<T,Float> {

    @Override
    public final void a(T object,Float value){
        // Unboxes and forwards to the float overload; a null value throws NullPointerException.
        a(object, value.floatValue());
    }
    public a_2(String name) {
        super(Float.class, name);
    }

    public abstract void a(T object,float value);

}
