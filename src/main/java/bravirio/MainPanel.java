/*
 * Draws a bifurcation diagram of the logistic map y -> x*y*(1-y) into an offscreen image, and lets
 * the user pan and zoom it. A Swing timer repaints every 20 ms; paintComponent polls Input,
 * applies mouse drags and NumberSelector edits to the view fields, and sets the volatile
 * `modified` flag when anything changes. A separate loop in run(), on the main thread or a
 * NewWindowThread, redraws the image whenever the flag is set and sleeps otherwise, dropping a
 * render that a newer change interrupts. The control column also opens a help window, saves the
 * image as PNG and opens further independent windows.
 */
package bravirio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;

public class MainPanel extends JPanel implements ActionListener {
    /**
     * Starting size; run() later resets these to the panel's real size and uses them as the image
     * dimensions.
     */
    int windowW=960;
    int windowH=640;
    
    /**
     * View center in map coordinates: xc is the growth parameter at the middle column, and yc is
     * the map value at the middle row.
     */
    double xc=2.0;
    double yc=0.5;
    /**
     * Map units per pixel. With the 960x640 start, x spans 2 +/- 480*4/960, that is 0 to 4, and y
     * spans 0.5 +/- 0.51.
     */
    double xScale=4.0/windowW;
    double yScale=1.02/windowH;
    /**
     * Iterations discarded in each column before plotting, then iterations plotted.
     */
    int skipIt=1000;
    int plotIt=1000;
    /**
     * Written on the event thread and read by the render loop; volatile so the loop sees changes
     * and can abandon a stale frame.
     */
    volatile boolean modified=true;
    
    Input input=null;
    BufferedImage buf=null;
    Timer timer;
    Font monoFont;
    
    JPanel subPanel;
    JToggleButton help;
    JFileChooser jfc;
    JFrame helpFrame;
    JTextArea helpTextArea;
    JScrollPane helpScrollPane;
    JButton newWindow;
    JButton saveImage;
    
    NumberSelector xScaleSelector;
    NumberSelector yScaleSelector;
    NumberSelector xcSelector;
    NumberSelector ycSelector;
    NumberSelector skipItSelector;
    NumberSelector plotItSelector;
    
    // parameters used for dragging
    int oldMouseX;
    /**
     * Mouse position at the previous paint; the drag deltas in paintComponent are measured from
     * it.
     */
    int oldMouseY;
    
    /**
     * Places a centered white label at absolute bounds, as the containers here use a null layout.
     */
    final JLabel addJLabel(JComponent c, String name, int x, int y, int w, int h) {
        JLabel j=new JLabel(name,JLabel.CENTER);
        j.setForeground(Color.white);
        j.setBounds(x,y,w,h); c.add(j); return j;
    }
    
    /**
     * Buttons are not focusable, so keyboard focus stays where it was after a click.
     */
    final JButton addJButton(JComponent c, String name, int x, int y, int w, int h) {
        JButton j=new JButton(name); j.setMargin(new Insets(0, 0, 0, 0));
        j.setBounds(x,y,w,h); j.setFocusable(false); c.add(j); return j;
    }
    
    /**
     * A text field with +/- buttons that holds a clamped double. Pressing Enter, leaving the field
     * and clicking either button all go through setValue, which clamps the value and reformats the
     * text; the panel reads getValue on each paint.
     */
    class NumberSelector {
        JLabel label;
        JTextField field;
        JButton inc;
        JButton dec;
        double value=0;
        double min=-Double.MAX_VALUE;
        double max=Double.MAX_VALUE;
        String format;
        boolean scaled=true;
        /**
         * With the default 0.2, each + multiplies by 10^0.2, about 1.585, so five clicks give a
         * factor of ten.
         */
        double step=0.2; // if scaled, multiply/divide by 10^step;
                         // if not scaled, add/subtract step
        
        private void textToDouble() {
            // An entry that does not parse falls back to the current value, so setValue rewrites
            // the field with the last good number.
            double v;
            try {v=Double.parseDouble(field.getText());}
            catch(NumberFormatException n) {v=value;}
            setValue(v);
        }
        
        NumberSelector(JComponent c, String Label, String Format,
                double Value, int x, int y, int w, int h) {
            // The label takes the top 15 pixels and the field the rest, leaving a 20-pixel column
            // on the right for the two buttons.
            label=addJLabel(c,Label,x,y,w-20,15);
            format=Format;
            field=new JTextField(); field.setHorizontalAlignment(JTextField.RIGHT);
            // format must be set before this call, since setValue formats the text with it.
            setValue(Value);
            field.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {textToDouble();}
            }); // end anonymous class
            field.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent event) {}
                @Override
                public void focusLost(FocusEvent e) {textToDouble();}
            }); // end anonymous class
            field.setBounds(x,y+15,w-20,h-15); c.add(field);
            // The + button fills the upper half of the right column and - the lower half; y+h-h/2
            // keeps them touching when h is odd.
            inc=addJButton(c,"+",x+w-20,y,20,h/2); inc.setFocusable(false);
            inc.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(scaled) setValue(value*Math.pow(10.0,step));
                    else setValue(value+step);
                }
            }); // end anonymous class
            dec=addJButton(c,"-",x+w-20,y+h-h/2,20,h/2); dec.setFocusable(false);
            dec.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(scaled) setValue(value/Math.pow(10.0,step));
                    else setValue(value-step);
                }
            }); // end anonymous class
        }
        
        void setMinimum(double Min) {min=Min;}
        void setMaximum(double Max) {max=Max;}
        void setScaled(boolean scaled) {this.scaled=scaled;}
        void setStep(double step) {this.step=step;}
        
        /**
         * Clamps to [min, max], then shows the clamped value in the field using this selector's
         * format.
         */
        final void setValue(double Value) {
            value = Value;
            if(value<min) value=min;
            else if(value>max) value=max;
            field.setText(String.format(format,value));
        }
        
        double getValue() {
            return value;
        }
    }
    
    /**
     * Builds the absolute-layout control column and starts the repaint timer; the selectors come
     * last, seeded with the view fields' initial values.
     */
    public MainPanel() {
        setLayout(null);
        setBackground(Color.black);
        setPreferredSize(new Dimension(windowW,windowH));
        // Every 20 ms actionPerformed calls repaint, and each paint polls input and syncs the
        // selectors.
        timer=new Timer(20,this); timer.start();
        
        // Loads a bundled TrueType font for the help text; any failure leaves monoFont null and
        // the default font is used.
        try(InputStream is=getClass().getResourceAsStream("SVBasicManual.ttf")) {
            monoFont=Font.createFont(Font.TRUETYPE_FONT,is).deriveFont(15f);
        }
        catch(Exception e) {
            monoFont=null;
        }
        
        subPanel=new JPanel(); subPanel.setBounds(5,5,130,451);
        subPanel.setBackground(Color.black); subPanel.setLayout(null);
        add(subPanel);
        
        help=new JToggleButton("Help / About"); help.setMargin(new Insets(0, 0, 0, 0));
        help.setBounds(5,5,120,30); help.setFocusable(false); subPanel.add(help);
        helpTextArea=new JTextArea(); helpTextArea.setEditable(false);
        helpTextArea.setBorder(BorderFactory.createEmptyBorder(16, 16, 0, 0));
        if(monoFont!=null) helpTextArea.setFont(monoFont);
        helpScrollPane=new JScrollPane(helpTextArea);
        helpFrame=new JFrame(); helpFrame.setTitle("Logistic Map Help/About");
        helpFrame.add(helpScrollPane);
        // Closing the help window clears the toggle; otherwise the next paint would make the
        // window visible again.
        helpFrame.addWindowListener(new WindowAdapter () {
            @Override
            public void windowClosing(WindowEvent e) {help.setSelected(false);}
        }); // end anonymous class
        // Reads the bundled help text line by line; if the resource is missing or unreadable, an
        // error line is shown instead.
        try {
            InputStream is=getClass().getResourceAsStream("BraviRio.txt");
            BufferedReader in=new BufferedReader(new InputStreamReader(is));
            String line;
            while((line=in.readLine()) != null) helpTextArea.append(line+"\n");
            in.close();
        }
        catch(Exception e) {
            helpTextArea.append("error reading help.txt\n");
        }
        
        newWindow=addJButton(subPanel,"New Window",5,45,120,30);
        newWindow.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new frame is built here on the event thread, offset 25 pixels from this
                // panel; only its render loop runs on the new thread.
                Point p=getLocationOnScreen(); new Thread(new NewWindowThread(p.x+25,p.y+25)).start();
            }
        });
        
        // If a file chooser cannot be created, jfc stays null and saving falls back to the JNLP
        // save service.
        try {
            jfc=new JFileChooser(new File("."));
            jfc.setDialogTitle("Save image using png format.");
        }
        catch(Exception e) {
            jfc=null;
        }
        
        saveImage=addJButton(subPanel,"Save As png Image",5,85,120,30);
        saveImage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(buf==null) return;
                if (jfc != null) {
                    try {
                        if(jfc.showSaveDialog(MainPanel.this)==JFileChooser.APPROVE_OPTION) {
                            File f=jfc.getSelectedFile();
                            // Appends .png unless the name already ends with it in any letter
                            // case; for example, plot becomes plot.png.
                            if (!f.getPath().toLowerCase().endsWith(".png"))
                                f=new File(f.getPath()+".png");
                            ImageIO.write(buf,"png",f);
                        }
                    }
                    catch(Exception ex) {
                        showSaveErrorMessage("Unable to Save Image");
                    }
                }
                else {
                    try {
                        // Encodes the PNG in memory and hands the bytes to the JNLP save dialog.
                        FileSaveService fss = (FileSaveService) ServiceManager.lookup("javax.jnlp.FileSaveService");
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        ImageIO.write(buf, "png", out);
                        fss.saveFileDialog(null, new String[] {"png"},new ByteArrayInputStream(out.toByteArray()), null);
                    }
                    catch(Exception ex) {
                        showSaveErrorMessage("Unable to Save Image");
                    }
                }
            }
        });
        
        xScaleSelector=new NumberSelector(subPanel,"X Pixel Scale","%9.8e",xScale,5,130,120,40);
        xScaleSelector.setMinimum(1.0e-20);
        yScaleSelector=new NumberSelector(subPanel,"Y Pixel Scale","%9.8e",yScale,5,185,120,40);
        yScaleSelector.setMinimum(1.0e-20);
        xcSelector=new NumberSelector(subPanel,"X Center","%13.11f",xc,5,240,120,40);
        // The center selectors step linearly by ten pixels' worth of map units; paintComponent
        // resets this step whenever the scale changes.
        xcSelector.setStep(xScale*10.0); xcSelector.setScaled(false);
        ycSelector=new NumberSelector(subPanel,"Y Center","%13.11f",yc,5,295,120,40);
        ycSelector.setStep(yScale*10.0); ycSelector.setScaled(false);
        skipItSelector=new NumberSelector(subPanel,"Iterations to Skip","%9.0f",skipIt,5,350,120,40);
        // Iteration counts are kept non-negative; the panel truncates them to int when reading.
        skipItSelector.setMinimum(0);
        plotItSelector=new NumberSelector(subPanel,"Iterations to Plot","%9.0f",plotIt,5,405,120,40);
        plotItSelector.setMinimum(0);
    }
    
    void showSaveErrorMessage(String text) {
        JOptionPane.showMessageDialog(this,text,"Save Error",JOptionPane.INFORMATION_MESSAGE);
    }
    
    void run() { // called from main routine and from new window threads
        // isDisplayable turns false once the window is disposed, which ends the loop and its
        // thread.
        while(isDisplayable()) { // ends when its window is disposed
            if(modified) { // time consuming process to draw new image ouside paint method
                // Cleared before drawing, so a change made during the render sets it again and
                // stops the column loop below.
                modified=false;
                // Reallocate when the panel size changes; a zero size is raised to 1 so the image
                // can still be created.
                if(buf==null || windowW!=getWidth() || windowH!=getHeight()) {
                    windowW=getWidth()>0?getWidth():1;
                    windowH=getHeight()>0?getHeight():1;
                    buf=(BufferedImage)createImage(windowW,windowH);
                }
                // Writes straight into the image's int pixel array, stored row by row: pixel (i,
                // j) is at i + j*windowW.
                int[] pixels=((DataBufferInt)buf.getRaster().getDataBuffer()).getData();
                // Local copies, so one render uses the same counts even if the event thread
                // changes the fields.
                int nSkip=this.skipIt;
                int nPlot=this.plotIt;
                // Map value at the top row; row j holds values near yMax - j*yScale.
                double yMax=yc+yScale*windowH/2;
                double jScale=1/yScale;
                // Parameter for the left column; each later column adds xScale.
                double x=xc-xScale*windowW/2;
                // Stops early when a new change arrives; run then loops round and starts a fresh
                // render.
                for(int i=0; i<windowW && !modified; ++i) {
                    // Clears the column to black before plotting into it.
                    for(int j=0;j<windowH; ++j)
                        pixels[i+j*windowW]=0;
                    // Every column starts from the same seed, 0.2; the skipped iterations let the
                    // orbit settle before anything is plotted.
                    double y=0.20;
                    for(int k=0; k<nSkip; ++k)
                        y=x*y*(1-y);
                    for(int k=0; k<nPlot; ++k) {
                        y=x*y*(1-y);
                        // Converts the map value to a row. With yMax 1.01 and yScale 1.02/640,
                        // y=0.5 gives 0.51*627.45, which is row 320; values outside the view are
                        // skipped.
                        int j=(int)((yMax-y)*jScale);
                        if(j>=0 && j<windowH)
                            pixels[i+j*windowW]=0xFFFFFF;
                    }
                    x+=xScale;
                }
            }
            else { // put thread to sleep to minimize cpu time
                // Nothing to draw: sleep briefly so the loop does not spin.
                try {Thread.sleep(10);}
                catch(Exception e) {e.printStackTrace();}
            }
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        repaint();
    }
    
    @Override
    public void removeNotify() { // its window is disposed: release the timer and the help window
        super.removeNotify(); timer.stop(); helpFrame.dispose();
    }
    
    @Override
    public void paintComponent(Graphics g) {
        // Input is created on the first paint and attached to this panel, so mouse events are
        // tracked only from then on.
        if(input==null) {
            input=new Input(); input.addComponent(this); input.poll();
            oldMouseX=input.mouseX();
            oldMouseY=input.mouseY();
        }
        else input.poll();
        // Left drag pans: moving the mouse right one pixel lowers xc by xScale, so the picture
        // follows the mouse; y is flipped because screen rows grow downward.
        if(input.mouseDown(1)) {
            if(oldMouseX!=input.mouseX() || oldMouseY!=input.mouseY()) {
                xc+=xScale*(oldMouseX-input.mouseX());
                yc+=yScale*(input.mouseY()-oldMouseY);
                xcSelector.setValue(xc);
                ycSelector.setValue(yc);
                modified=true;
            }
        }
        else if(input.mouseDown(3)) {
            // Right drag zooms each axis by 0.99 per pixel: moving right 10 pixels multiplies
            // xScale by 0.99^10, about 0.904, which zooms in; moving up zooms y in.
            if(oldMouseX!=input.mouseX()) {
                xScale*=Math.pow(0.99,input.mouseX()-oldMouseX);
                xScaleSelector.setValue(xScale);
                modified=true;
            }
            if(oldMouseY!=input.mouseY()) {
                yScale*=Math.pow(0.99,oldMouseY-input.mouseY());
                yScaleSelector.setValue(yScale);
                modified=true;
            }
        }
        oldMouseX=input.mouseX();
        oldMouseY=input.mouseY();
        // Pulls edits made in the selectors back into the view fields; a drag above has already
        // written its value to the selectors, so unless clamping changed it, it compares equal
        // here.
        if(xScale!=xScaleSelector.getValue()) {
            xScale=xScaleSelector.getValue();
            modified=true;
        }
        // Keeps the center selectors' step at ten pixels under the current scale.
        xcSelector.setStep(xScale*10.0);
        if(yScale!=yScaleSelector.getValue()) {
            yScale=yScaleSelector.getValue();
            modified=true;
        }
        ycSelector.setStep(yScale*10.0);
        if(xc!=xcSelector.getValue()) {
            xc=xcSelector.getValue();
            modified=true;
        }
        if(yc!=ycSelector.getValue()) {
            yc=ycSelector.getValue();
            modified=true;
        }
        // Counts are truncated toward zero, so a typed 10.7 plots 10 iterations.
        if(skipIt!=(int)skipItSelector.getValue()) {
            skipIt=(int)skipItSelector.getValue();
            modified=true;
        }
        if(plotIt!=(int)plotItSelector.getValue()) {
            plotIt=(int)plotItSelector.getValue();
            modified=true;
        }
        // A resize forces a redraw at the new size.
        if(buf==null || windowW!=getWidth() || windowH!=getHeight()) modified=true;
        
        // Shows the help frame beside the control column while the toggle is on, and hides it when
        // the toggle is off.
        if(help.isSelected()) {
            if(!helpFrame.isVisible()) {
                helpFrame.setSize(700,565);
                Point p=getLocationOnScreen(); helpFrame.setLocation(p.x+140,p.y+5);
                helpFrame.setVisible(true);
            }
        }
        else
            helpFrame.setVisible(false);
        
        super.paintComponent(g);
        // Draws the latest render, which may be partly finished while the render thread is still
        // writing into it.
        if(buf!=null) g.drawImage(buf,0,0,this);
        // While panning, shows the map coordinates under the cursor in a dark box centered above
        // the pointer, using the inverse of the render mapping.
        if(input.mouseDown(1)) {
            FontMetrics fm=g.getFontMetrics();
            String text=String.format("(%14.12f, %14.12f)",
                xc+(input.mouseX()-windowW/2)*xScale,yc+(windowH/2-input.mouseY())*yScale);
            int width=fm.stringWidth(text);
            int height=fm.getAscent();
            g.setColor(new Color(0,0,120));
            g.fillRect(input.mouseX()-width/2-5,input.mouseY()-height-10,width+10,height+10);
            g.setColor(new Color(220,220,220));
            g.drawString(text,input.mouseX()-width/2,input.mouseY()-6);
        }
    }
    
    // class to create and run a new window of type MainPanel
    class NewWindowThread extends JFrame implements Runnable {
        MainPanel mainPanel;
        /**
         * Builds and shows a frame with its own MainPanel; closing it disposes only this window,
         * which ends that panel's run loop.
         */
        public NewWindowThread(int x, int y) {
            setTitle("Logistic Map (new window)"); setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            mainPanel=new MainPanel(); add(mainPanel); pack();
            setLocation(x,y); setVisible(true);
        }
        /**
         * Runs the new panel's render loop on the thread started by the New Window button.
         */
        @Override public void run() {mainPanel.run();}
    }
}
