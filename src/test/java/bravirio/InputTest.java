/*
 * Checks that Input holds AWT key, mouse and wheel events until poll() and reports them only after
 * it. A press reads as pressed for one poll and as down until it is released, a release reads for
 * one poll, and wheel steps add up within a poll.
 */
package bravirio;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPanel;

import org.junit.Test;

public class InputTest {
    /**
     * Source component for the synthetic events; it is never shown.
     */
    final JPanel c=new JPanel();
    final Input in=new Input();

    KeyEvent key(int id, int code) {return new KeyEvent(c,id,0,0,code,KeyEvent.CHAR_UNDEFINED);}
    /**
     * Every mouse event built here sits at (5,6), the position the mouse test expects.
     */
    MouseEvent button(int id, int b) {return new MouseEvent(c,id,0,0,5,6,1,false,b);}

    @Test public void keyPressDownReleaseAcrossPolls() {
        in.keyPressed(key(KeyEvent.KEY_PRESSED,KeyEvent.VK_A));
        in.keyPressed(key(KeyEvent.KEY_PRESSED,300)); // out of range: ignored
        in.poll();
        assertTrue(in.keyPressed(KeyEvent.VK_A)); assertTrue(in.keyDown(KeyEvent.VK_A));
        in.poll();
        // The second poll has no new event, so pressed clears while down stays set.
        assertFalse(in.keyPressed(KeyEvent.VK_A)); assertTrue(in.keyDown(KeyEvent.VK_A));
        in.keyReleased(key(KeyEvent.KEY_RELEASED,KeyEvent.VK_A)); in.poll();
        assertTrue(in.keyReleased(KeyEvent.VK_A)); assertFalse(in.keyDown(KeyEvent.VK_A));
        in.poll();
        assertFalse(in.keyReleased(KeyEvent.VK_A));
    }

    @Test public void repeatedPressCountsOnlyWhenAllowed() {
        in.keyPressed(key(KeyEvent.KEY_PRESSED,KeyEvent.VK_B)); in.poll();
        // A second press while B is still down is dropped until allowKeyRepeat(true) lets it count
        // as a new press.
        in.keyPressed(key(KeyEvent.KEY_PRESSED,KeyEvent.VK_B)); in.poll();
        assertFalse(in.keyPressed(KeyEvent.VK_B)); assertTrue(in.keyDown(KeyEvent.VK_B));
        in.allowKeyRepeat(true);
        in.keyPressed(key(KeyEvent.KEY_PRESSED,KeyEvent.VK_B)); in.poll();
        assertTrue(in.keyPressed(KeyEvent.VK_B));
    }

    @Test public void mouseButtonsPositionAndWheel() {
        in.mousePressed(button(MouseEvent.MOUSE_PRESSED,MouseEvent.BUTTON3));
        in.mouseMoved(button(MouseEvent.MOUSE_MOVED,MouseEvent.NOBUTTON));
        in.mouseWheelMoved(new MouseWheelEvent(c,MouseEvent.MOUSE_WHEEL,0,0,0,0,0,false,MouseWheelEvent.WHEEL_UNIT_SCROLL,1,2));
        in.mouseWheelMoved(new MouseWheelEvent(c,MouseEvent.MOUSE_WHEEL,0,0,0,0,0,false,MouseWheelEvent.WHEEL_UNIT_SCROLL,1,-3));
        in.poll();
        // Button 3's press shows as both pressed and down, while button 1, never touched, stays
        // up.
        assertTrue(in.mousePressed(3)); assertTrue(in.mouseDown(3)); assertFalse(in.mouseDown(1));
        assertEquals(5,in.mouseX()); assertEquals(6,in.mouseY());
        // Wheel amounts 2 and -3 within one poll sum to -1.
        assertEquals(-1,in.mouseWheelRotation());
        in.mouseReleased(button(MouseEvent.MOUSE_RELEASED,MouseEvent.BUTTON3)); in.poll();
        assertTrue(in.mouseReleased(3)); assertFalse(in.mouseDown(3));
        // The next poll, with no wheel events, resets the sum to 0.
        assertEquals(0,in.mouseWheelRotation());
    }
}
