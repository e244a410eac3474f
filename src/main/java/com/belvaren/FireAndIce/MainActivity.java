/*
 * Launcher activity that inherits all of its behavior from GameActivity unchanged.
 */
package com.belvaren.FireAndIce;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity {
    
}
