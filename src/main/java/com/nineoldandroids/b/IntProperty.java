package com.nineoldandroids.b;

public abstract class IntProperty<T> extends Property<T,Integer> {

    @Override
    public final void set(T object,Integer value){
        // Unboxes and forwards to the int overload; a null value throws NullPointerException.
        setValue(object, value.intValue());
    }

    /**
     * Fixes the value type to Integer and passes the name to the base class.
     */
    public IntProperty(String name){
        super(Integer.class,name);
    }

    public abstract void setValue(T object,int value);
}
