// Stand-in for the channel SDK (stubs/): the stand-in's own channel type.
package com.quicksdk;

public class Extend {
    private static final Extend instance = new Extend();

    public static Extend getInstance() {
        return instance;
    }

    public int getChannelType() {
        return 0;
    }
}
