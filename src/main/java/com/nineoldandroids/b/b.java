package com.nineoldandroids.b;

public abstract class b<T> extends c<T,Integer> {

    @Override
    public final void a(T object,Integer value){
        // Unboxes and forwards to the int overload; a null value throws NullPointerException.
        a(object, value.intValue());
    }

    /**
     * Fixes the value type to Integer and passes the name to the base class.
     */
    public b(String name){
        super(Integer.class,name);
    }

    public abstract void a(T object,int value);
}
