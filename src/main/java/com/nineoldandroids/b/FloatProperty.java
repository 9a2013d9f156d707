package com.nineoldandroids.b;

public abstract class FloatProperty<T> extends Property<T,Float> {

    @Override
    public final void set(T object,Float value){
        // Unboxes and forwards to the float overload; a null value throws NullPointerException.
        setValue(object, value.floatValue());
    }
    public FloatProperty(String name) {
        super(Float.class, name);
    }

    public abstract void setValue(T object,float value);

}
