// Stand-in for the phone maker's SDK canvas, which is not served anywhere: a plain MIDP GameCanvas
// with the one constructor GameScreen calls. Full-screen mode is set here, before the subclass
// caches getGraphics(), because setting it makes the host build a new off-screen buffer.
package com.alcatelonetouchx;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class JavaMagicGameCanvas extends GameCanvas {
    protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        setFullScreenMode(true);
    }
}
