/*
 * Application event asking for a query of the given type, with any number of string arguments.
 */
package com.welrania.via.appevents;

public class DoQuery implements AppEvent{
    public final String type;
    public String[] args;

    public DoQuery (String type, String... args){
        this.type = type;
        this.args = args;
    }
}
