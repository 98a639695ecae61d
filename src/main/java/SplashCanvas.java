/*
 * Shows a timed splash screen. A background thread increments progress about every 50 ms and
 * repaints. Paint picks a stage from progress: first image, second image, then a loading bar. Past
 * 80 it drops its images, ends the thread and shows the game canvas. A key press jumps ahead to
 * the bar stage.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {

    private static SplashCanvas instance;
    private Image netImage;
    private Image spImage;
    private Thread thread;
    private int progress;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Creates the canvas only on first call, so every caller shares one canvas and one timing
     * thread.
     */
    public static synchronized SplashCanvas getInstance() {
        if (instance == null) {
            instance = new SplashCanvas();
        }
        return instance;
    }

    private SplashCanvas() {
        thread = new Thread(this);
        thread.start();
        try {
            netImage = Image.createImage("/net.png");
            spImage = Image.createImage("/sp.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed 128 by 128 size, so all centring in paint assumes that area.
     */
    public int getWidth() {
        return 128;
    }

    public int getHeight() {
        return 128;
    }

    public void paint(Graphics graphics) {
        graphics.setFont(font);
        drawBackground(graphics);
        if (progress < 40) {
            graphics.setColor(255, 0, 0);
            graphics.drawImage(netImage, (getWidth() - netImage.getWidth()) / 2, (getHeight() - netImage.getHeight()) / 2, 0);
        } else if (progress < 60) {
            graphics.setColor(255, 0, 0);
            graphics.drawImage(spImage, (getWidth() - spImage.getWidth()) / 2, (getHeight() - spImage.getHeight()) / 2, 0);
        } else if (progress < 81) {
            // loading bar
            graphics.setColor(0, 255, 0);
            // The bar frame is 100 wide at y = (128-48)/2+48+10 = 98, and the fill sits one pixel
            // inside it.
            graphics.drawRect((getWidth() - 100) / 2, (getHeight() - 48) / 2 + 48 + 10, 100, 8);
            graphics.setColor(255, 0, 0);
            // Fill width grows from 0 at progress 60; at 70 it is 98*10/20 = 49 pixels, and it
            // reaches the full 98 at 80.
            graphics.fillRect((getWidth() - 100) / 2 + 1, (getHeight() - 48) / 2 + 48 + 11, 98 * (progress - 60) / 20, 6);
        } else {
            netImage = null;
            spImage = null;
            // Clearing thread ends the loop in run, so progress stops advancing after the
            // handover.
            thread = null;
            System.gc();
            MainGame.display.setCurrent(PictureMatchCanvas.getInstance());
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    public void run() {
        // Runs until paint hands over to the game canvas.
        while (thread != null) {
            long time = System.currentTimeMillis();
            progress++;
            // Time is measured right after the increment, so a step that took under 50 ms sleeps
            // 50 ms, giving about 20 steps a second.
            if (System.currentTimeMillis() - time < 50) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            repaint();
            // Blocks until the pending paint finishes, so each frame, including the handover,
            // completes before progress advances again.
            serviceRepaints();
        }
    }

    public void keyPressed(int keyCode) {
        // any key skips the logos
        if (progress < 60) {
            // Progress only ever moves forward here, so a press during the bar stage changes
            // nothing.
            progress = 60;
        }
    }
}
