// Stand-in for the cluster client library's mutable int, written for this project: the error code
// the security calls hand back through their last argument.
package com.galvitor.security;

public class MutableInt {
    private int value;

    public MutableInt() {
    }

    public int GetValue() {
        return value;
    }

    public void SetValue(int value) {
        this.value = value;
    }
}
