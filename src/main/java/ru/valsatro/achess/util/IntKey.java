/*
 * Mutable int wrapper used as a hash key. Two keys are equal when their values are equal, and
 * hashCode is value*37. Changing value while the key is stored in a hash map breaks lookup.
 */
package ru.valsatro.achess.util;

public class IntKey {
    public int value;

    public IntKey() {
    }

    public IntKey(int value) {
        this.value = value;
    }

    public boolean equals(Object obj){
        boolean result = false;
        if (obj == null)
            return (false);
        if (!(obj instanceof IntKey))
            return (false);
        result = (value == ((IntKey)obj).value);
        return (result);
    }
    
    public int hashCode(){
        return (value * 37);
    }
    
}
