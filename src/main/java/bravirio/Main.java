package bravirio;

import javax.swing.JFrame;

public class Main extends JFrame {
    MainPanel mainPanel;
    
    public static void main(String args[]) {
        // Runs the render loop on the main thread; it returns once this window is disposed.
        new Main().mainPanel.run();
    }
    
    public Main() {
        setTitle("Logistic Map");
        mainPanel=new MainPanel(); add(mainPanel); pack();
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(true);               // allow user to resize window
        setLocationRelativeTo(null);      // centers JFrame on display screen
        setVisible(true);
    }
}
