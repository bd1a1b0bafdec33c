/*
 * Tracks keyboard and mouse state for a loop that polls once per frame. The AWT listener methods
 * record events into the `next` row of two-row state arrays, and poll() flips which row is
 * `current`, so the query methods see a stable snapshot between polls. Each state byte uses bit 1
 * for held, bit 2 for went down since the last poll and bit 4 for went up since the last poll.
 * Wheel rotation builds up the same way. addComponent must be called before any events arrive, and
 * poll must run once per frame before querying.
 */
package bravirio;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class Input implements KeyListener,MouseListener,MouseMotionListener,MouseWheelListener {
    /**
     * Key codes at or above this are ignored by the key listeners; keyDown and its siblings index
     * with the raw code, so they need 0 to 255.
     */
    static final int NKEYS=256;
    /**
     * Buttons 1 to 3 map to indices 0 to 2; the listeners drop any other button.
     */
    static final int NMOUSEBUTTONS=3;
    int current=0;    // current state array-element from keyState and mouseState
    int next=1;       // next state array-element from keyState and mouseState
    byte[][] keyState=new byte[2][NKEYS];
    byte[][] mouseState=new byte[2][NMOUSEBUTTONS];
    Point mousePos=new Point(0,0);
    int mouseCurrentWheelRotation=0;
    int mouseNextWheelRotation=0;
    boolean allowKeyRepeat=false;
    
    public void addComponent(Component component) {
        component.addKeyListener(this);
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
    }

    // It is probably best to poll keys at end of g.paint routine, just before requesting
    // another repaint. That way you know you are sampling the keys as late as possible, right
    // before displaying them.
    public synchronized void poll() {
        // Swap rows: events gathered since the last poll become the visible snapshot, and the old
        // snapshot row is reused for new events.
        current=next;
        next=1-current;
        // Carry only the held bit forward, so the pressed (2) and released (4) flags last exactly
        // one poll; for example, a key that just went down as 3 becomes 1 in the new next row.
        for(int i=0; i<NKEYS; ++i)
            keyState[next][i]=(byte)(keyState[current][i]&1);
        for(int i=0; i<NMOUSEBUTTONS; ++i)
            mouseState[next][i]=(byte)(mouseState[current][i]&1);
        // Wheel clicks summed since the last poll become the visible value, and the running sum
        // restarts at zero.
        mouseCurrentWheelRotation=mouseNextWheelRotation;
        mouseNextWheelRotation=0;
    }

    // keyboard polling functions
    public void allowKeyRepeat(boolean repeat)   {allowKeyRepeat=repeat;}
    /**
     * Bit 1 stays set while held, bit 2 appears only in the poll after the press, and bit 4 only
     * in the poll after the release.
     */
    public boolean keyDown(int key)     {return ((keyState[current][key]&1)==1);}
    public boolean keyPressed(int key)  {return ((keyState[current][key]&2)==2);}
    public boolean keyReleased(int key) {return ((keyState[current][key]&4)==4);}
    
    // mouse polling functions
    public boolean mouseDown(int button)     {return ((mouseState[current][button-1]&1)==1);}
    /**
     * Buttons are numbered from 1 as in MouseEvent.getButton, so button 1 reads index 0.
     */
    public boolean mousePressed(int button)  {return ((mouseState[current][button-1]&2)==2);}
    public boolean mouseReleased(int button) {return ((mouseState[current][button-1]&4)==4);}
    public int mouseX() {return mousePos.x;}
    public int mouseY() {return mousePos.y;}
    public int mouseWheelRotation() {return mouseCurrentWheelRotation;}
    
    // implements of keyboard listener functions
    @Override
    public synchronized void keyPressed(KeyEvent e) {
        int key=e.getKeyCode();
        if(key>=0 && key<NKEYS) {
            // With repeat off, a repeated press for a key already held in the next row only keeps
            // it held and does not raise the pressed bit again; otherwise each press sets held and
            // pressed (3).
            if(!allowKeyRepeat && (keyState[next][key]&1)!=0)
                keyState[next][key]|=1;
            else
                keyState[next][key]|=3;
        }
    }
    @Override
    public synchronized void keyReleased(KeyEvent e) {
        int key=e.getKeyCode();
        if(key>=0 && key<NKEYS) {
            // Clear the held bit but keep a pressed bit from the same frame, then set released; a
            // press and release between two polls leaves 6, so keyPressed and keyReleased are both
            // true while keyDown is false.
            keyState[next][key]&=6;
            keyState[next][key]|=4;
        }
    }
    @Override public void keyTyped(KeyEvent e) {}
    
    // implements of mouse listener functions
    @Override
    public synchronized void mouseClicked(MouseEvent e) {}
    @Override
    public synchronized void mouseEntered(MouseEvent e) {mousePos=e.getPoint();}
    @Override
    public synchronized void mouseExited(MouseEvent e) {mousePos=e.getPoint();}
    @Override
    public synchronized void mousePressed(MouseEvent e) {
        int b=e.getButton()-1;
        // Unlike keys, every press sets both bits, so repeated presses raise the pressed flag
        // again.
        if(b>=0 && b<NMOUSEBUTTONS) mouseState[next][b]|=3;  // allow mouse button repeats
    }
    @Override
    public synchronized void mouseReleased(MouseEvent e) {
        int b=e.getButton()-1;
        if(b>=0 && b<NMOUSEBUTTONS) {
            mouseState[next][b]&=6;
            mouseState[next][b]|=4;
        }
    }
    @Override
    public synchronized void mouseDragged(MouseEvent e) {mousePos=e.getPoint();}
    @Override
    public synchronized void mouseMoved(MouseEvent e) {mousePos=e.getPoint();}
    /**
     * Rotation is summed across events until the next poll.
     */
    @Override
    public synchronized void mouseWheelMoved(MouseWheelEvent mwe) {mouseNextWheelRotation+=mwe.getWheelRotation();}
}
