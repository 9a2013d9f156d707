package com.nineoldandroids.b;

public abstract class c<T,V>{

    /**
     * The name of the property, used in the read-only error message.
     */
    private final String a;

    private final Class<V> b;

    public c(Class<V> type,String name){
        this.a = name;
        this.b = type;
    }

    /**
     * The default setter always throws, so a subclass that does not override it stays read-only.
     */
    public void a(T object,V value){
       throw new UnsupportedOperationException("Property "+a+" is read-only");
    }


    public final String a() {
        return a;
    }
    public abstract V a(T object);
}
