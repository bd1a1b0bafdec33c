/*
 * Drives the logistic-map viewer through its main panel on the Swing event thread. Each test feeds
 * the panel synthetic mouse events, text entries and button clicks, renders it with paint() and
 * checks fields, scales and pixels. Helpers wrap invokeAndWait, poll with a 20-second limit, and
 * find windows by title. Saving is tested with a JFileChooser subclass that answers without
 * showing a dialog, and with a JNLP FileSaveService proxy installed through ServiceManager.
 */
package bravirio;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test opens the program's window as main() does, stops its Timer and does the paint passes itself.
public class MainTest {
    /**
     * Fresh folder per test for saved images, deleted afterwards by the rule.
     */
    @Rule public TemporaryFolder tmp=new TemporaryFolder();

    /**
     * Disposes every frame after each test, the help and extra viewer windows included, so none
     * carries over into the next test.
     */
    @After public void closeWindows() throws Exception {run(() -> {for(Frame f: Frame.getFrames()) f.dispose();});}

    static MainPanel start() throws Exception {
        new Robot().mouseMove(0,0); // keeps Xvfb's pointer out of the window, so only the test's own mouse events reach it
        MainPanel p=new Main().mainPanel;
        // Daemon thread, so a run loop that never ends cannot keep the JVM alive after the tests
        // finish.
        Thread t=new Thread(p::run); t.setDaemon(true); t.start();
        p.timer.stop(); paint(p); return p;
    }

    /**
     * Renders the panel at its current size into a new image on the event thread and returns that
     * image for pixel checks.
     */
    static BufferedImage paint(MainPanel p) throws Exception {
        BufferedImage img=new BufferedImage(p.getWidth(),p.getHeight(),BufferedImage.TYPE_INT_RGB);
        run(() -> {Graphics g=img.getGraphics(); p.paintComponent(g); g.dispose();});
        return img;
    }
    static void mouse(MainPanel p, int id, int x, int y, int button) throws Exception {
        // The matching down mask goes with buttons 1 and 3 so dragged events carry the held
        // button, while plain moves get no mask.
        int mods=button==MouseEvent.BUTTON1?InputEvent.BUTTON1_DOWN_MASK:button==MouseEvent.BUTTON3?InputEvent.BUTTON3_DOWN_MASK:0;
        run(() -> p.dispatchEvent(new MouseEvent(p,id,0,mods,x,y,1,false,button)));
    }
    static void drag(MainPanel p, int button, int x0, int y0, int x1, int y1) throws Exception {
        // The paint between the move and the press gives the panel one pass with the pointer at
        // the start point before the button goes down.
        mouse(p,MouseEvent.MOUSE_MOVED,x0,y0,0); paint(p);
        mouse(p,MouseEvent.MOUSE_PRESSED,x0,y0,button); mouse(p,MouseEvent.MOUSE_DRAGGED,x1,y1,button);
    }
    static void type(JTextField f, String text) throws Exception {
        // postActionEvent fires the field's action listeners, just as pressing Enter after typing
        // would.
        run(() -> {f.setText(text); f.postActionEvent();});
    }
    static void run(Runnable r) throws Exception {SwingUtilities.invokeAndWait(r);}
    static void waitFor(BooleanSupplier ok) throws Exception {
        // Checks the condition every 50 ms and fails with "timed out" once 20 seconds have passed.
        for(long end=System.currentTimeMillis()+20000; !ok.getAsBoolean(); Thread.sleep(50))
            assertTrue("timed out",System.currentTimeMillis()<end);
    }
    static Window showing(String title) throws Exception {
        Window[] found=new Window[1];
        waitFor(() -> {
            for(Window w: Window.getWindows())
                if(w.isShowing() && title.equals(w instanceof Frame?((Frame)w).getTitle():w instanceof Dialog?((Dialog)w).getTitle():null)) found[0]=w;
            return found[0]!=null;
        });
        return found[0];
    }
    static boolean white(MainPanel p, int i, int j) {
        BufferedImage b=p.buf;
        // ORs the pixel with the one above it, so a white dot in either row passes. While buf is
        // still null the result is false, so waitFor keeps polling.
        return b!=null && ((b.getRGB(i,j)|b.getRGB(i,j-1))&0xFFFFFF)==0xFFFFFF;
    }

    static BufferedImage png(byte[] b) throws Exception {
        // The first four bytes must be the PNG signature, 0x89 followed by "PNG", before the data
        // is decoded.
        assertEquals("\u0089PNG",new String(b,0,4,StandardCharsets.ISO_8859_1));
        return ImageIO.read(new ByteArrayInputStream(b));
    }

    @Test public void startDrawsTheDiagram() throws Exception {
        MainPanel p=start();
        // x=2 is column 480, its fixed point y=0.5 row 320; x=0.5 is column 120, y=0 row 633
        waitFor(() -> white(p,480,320) && white(p,120,633));
        assertFalse(white(p,480,100));
    }

    @Test public void leftDragPansAndShowsTheCoordinates() throws Exception {
        MainPanel p=start();
        drag(p,MouseEvent.BUTTON1,100,100,130,80);
        BufferedImage img=paint(p);
        // The drag moves 30 right and 20 up. With xScale 4/960, xc becomes 2 - 30*4/960 = 1.875;
        // with yScale 1.02/640, yc becomes 0.5 - 20*1.02/640 = 0.468125.
        assertEquals(2.0+p.xScale*-30,p.xc,0);
        assertEquals(0.5+p.yScale*-20,p.yc,0);
        assertEquals("1.87500000000",p.xcSelector.field.getText().trim());
        assertEquals("0.46812500000",p.ycSelector.field.getText().trim());
        // The pixel just above the pointer lies inside the readout's box while the button is held,
        // and changes after the release.
        assertEquals(0x000078,img.getRGB(130,79)&0xFFFFFF); // the readout's box under the pointer
        mouse(p,MouseEvent.MOUSE_RELEASED,130,80,MouseEvent.BUTTON1);
        assertNotEquals(0x000078,paint(p).getRGB(130,79)&0xFFFFFF);
    }

    @Test public void rightDragZooms() throws Exception {
        MainPanel p=start();
        drag(p,MouseEvent.BUTTON3,100,100,120,90);
        paint(p);
        // The right drag moves 20 right and 10 up, so each scale is multiplied by 0.99 once per
        // pixel: 0.99^20 for x and 0.99^10 for y. The centre stays at 2.
        double xs=4.0/960*Math.pow(0.99,20), ys=1.02/640*Math.pow(0.99,10);
        assertEquals(xs,p.xScale,0);
        assertEquals(ys,p.yScale,0);
        assertEquals(2.0,p.xc,0);
        assertEquals(String.format("%9.8e",xs),p.xScaleSelector.field.getText());
        assertEquals(String.format("%9.8e",ys),p.yScaleSelector.field.getText());
    }

    @Test public void numberFieldsTakeValuesClampAndStep() throws Exception {
        MainPanel p=start();
        type(p.xScaleSelector.field,"0.002");
        // Text that is not a number is rejected: yc keeps 0.5 and its field is rewritten with the
        // old value.
        type(p.ycSelector.field,"abc");
        // A negative skip count is clamped to 0.
        type(p.skipItSelector.field,"-5");
        JTextField f=p.plotItSelector.field;
        // Losing focus also commits the typed value, with no action event needed.
        run(() -> {f.setText("20"); for(FocusListener l: f.getFocusListeners()) l.focusLost(new FocusEvent(f,FocusEvent.FOCUS_LOST));});
        paint(p);
        assertEquals(0.002,p.xScale,0);
        assertEquals(0.5,p.yc,0);
        assertEquals("0.50000000000",p.ycSelector.field.getText().trim());
        assertEquals(0,p.skipIt);
        assertEquals(20,p.plotIt);
        run(() -> {p.yScaleSelector.inc.doClick(); p.xcSelector.inc.doClick(); p.ycSelector.dec.doClick();});
        paint(p);
        // The inc button multiplies the scale by 10^0.2. The xc step is ten times xScale, here
        // 0.002*10, and the yc step is ten times the yScale from before its inc click,
        // 1.02/640*10.
        assertEquals(1.02/640*Math.pow(10,0.2),p.yScale,1e-18);
        assertEquals(2.0+0.002*10,p.xc,1e-12);
        assertEquals(0.5-1.02/640*10,p.yc,1e-12);
    }

    @Test public void helpShowsItsTextAndClosingReleasesTheToggle() throws Exception {
        MainPanel p=start();
        run(() -> p.help.doClick());
        paint(p);
        assertTrue(p.helpFrame.isVisible());
        String text=p.helpTextArea.getText();
        // The help text starts with "Logistic Map" and includes "Iterations to Skip".
        assertTrue(text,text.startsWith("Logistic Map") && text.contains("Iterations to Skip"));
        // Closing the help frame also clears the help toggle.
        run(() -> p.helpFrame.dispatchEvent(new WindowEvent(p.helpFrame,WindowEvent.WINDOW_CLOSING)));
        assertFalse(p.help.isSelected());
    }

    @Test public void newWindowOpensAnotherViewer() throws Exception {
        MainPanel p=start();
        run(() -> p.newWindow.doClick());
        // The extra viewer's window is found by its title and brings its own panel, which must
        // differ from the first one and draw the diagram on its own.
        MainPanel q=((MainPanel.NewWindowThread)showing("Logistic Map (new window)")).mainPanel;
        assertNotSame(p,q);
        waitFor(() -> white(q,480,320));
    }

    @Test public void saveWritesPngThroughFileChooserOrWebStart() throws Exception {
        MainPanel p=start();
        waitFor(() -> p.buf!=null);
        File dir=tmp.newFolder();
        // Picks dir/view and approves at once instead of opening a dialog; the saved file is
        // expected at view.png, with the extension added.
        p.jfc=new JFileChooser(dir) {
            @Override public int showSaveDialog(Component parent) {setSelectedFile(new File(dir,"view")); return APPROVE_OPTION;}
        };
        run(() -> p.saveImage.doClick());
        BufferedImage img=png(Files.readAllBytes(new File(dir,"view.png").toPath()));
        assertEquals(p.getWidth(),img.getWidth());
        assertEquals(p.getHeight(),img.getHeight());

        Object[] saved=new Object[2];
        // Stands in for the Web Start service: it keeps the extension array and the bytes read
        // from the image stream, then returns null.
        FileSaveService fss=(FileSaveService)Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[] {FileSaveService.class},
            (proxy,method,args) -> {saved[0]=args[1]; saved[1]=((InputStream)args[2]).readAllBytes(); return null;});
        ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
            @Override public Object lookup(String name) {return name.equals("javax.jnlp.FileSaveService")?fss:null;}
            @Override public String[] getServiceNames() {return new String[] {"javax.jnlp.FileSaveService"};}
        });
        // With no chooser set, saving goes through the JNLP FileSaveService stubbed above.
        p.jfc=null;
        run(() -> p.saveImage.doClick());
        assertArrayEquals(new String[] {"png"},(String[])saved[0]);
        img=png((byte[])saved[1]);
        assertEquals(p.getWidth(),img.getWidth());
    }

    @Test public void saveFailureShowsTheError() throws Exception {
        MainPanel p=start();
        waitFor(() -> p.buf!=null);
        File missing=new File(tmp.getRoot(),"no/such/dir/view.png");
        p.jfc=new JFileChooser() {
            @Override public int showSaveDialog(Component parent) {setSelectedFile(missing); return APPROVE_OPTION;}
        };
        // invokeLater instead of run, so the test thread is free to find and close the "Save
        // Error" window even while the click's handler is still running.
        SwingUtilities.invokeLater(() -> p.saveImage.doClick());
        run(showing("Save Error")::dispose);
        // Writing into a directory that does not exist must not leave a file behind.
        assertFalse(missing.exists());
    }
}
