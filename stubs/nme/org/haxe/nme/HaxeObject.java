package org.haxe.nme;

/**
 * Stand-in for the NME engine's HaxeObject, the Haxe game's object that Java calls back: it prints
 * what the game is told. The game (or a test) may subclass it to act on the calls.
 */
public class HaxeObject {

    public Object call0(String function) {
        // Prints and returns null, where NME's HaxeObject passes the call to the Haxe object.
        System.out.println("Haxe game <- " + function + "()");
        return null;
    }

    public Object call1(String function, Object arg0) {
        System.out.println("Haxe game <- " + function + "(" + arg0 + ")");
        return null;
    }
}
