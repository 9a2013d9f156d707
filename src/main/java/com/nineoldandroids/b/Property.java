package com.nineoldandroids.b;

public abstract class Property<T,V>{

    /**
     * The name of the property, used in the read-only error message.
     */
    private final String mName;

    private final Class<V> mType;

    public Property(Class<V> type,String name){
        this.mName = name;
        this.mType = type;
    }

    /**
     * The default setter always throws, so a subclass that does not override it stays read-only.
     */
    public void set(T object,V value){
       throw new UnsupportedOperationException("Property "+mName+" is read-only");
    }


    public final String getName() {
        return mName;
    }
    public abstract V get(T object);
}
