package com.pelveto.app;

public class Debug {

    public Debug() {
        //this constructor is empty
    }

    /**
     * Does nothing, so every Debug.w call in the app produces no output.
     */
    public static void w(String str) {
    }

}
