/*
 * Full-screen slide show on a `GameCanvas`. Each slide has a front image and an optional
 * background, kept in two parallel vectors under the same index. `run` loops on the caller's
 * thread and advances one slide every `delay` units of `System.currentTimeMillis`. It ends after
 * the last slide or at any key press. `paint` draws into the canvas's off-screen buffer and then
 * lets `GameCanvas.paint` copy it to the screen.
 */
package racing;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Shows a slide show of images on one or two layers.
 */
public final class SplashCanvas extends GameCanvas implements Runnable {

    private final short panelWidth;
    private final short panelHeight;
    private Vector slides, backgroundSlides;
    private int slideIndex;
    private static int defaultDelay = 2000;
    private long delay;
    private Image mainImage, backImage;
    /**
     * Volatile because `keyPressed` clears it from the event thread while `run` polls it.
     */
    private volatile boolean running;

    /**
     * A slide holds either a ready image or a path to load from when painted.
     */
    private static class Slide {

        public String path;
        public Image image;
    }

    public SplashCanvas() {
        super(false);
        
        panelWidth = 120;
        panelHeight = 130;
        slides = new Vector();
        backgroundSlides = new Vector();
        delay = defaultDelay;

        // The screen size is published to `GameUtils` for later layout.
        GameUtils.maxTextWidth = getWidth();
        GameUtils.screenHeight = getHeight();
    }

    /**
     * Adds a slide with a front image and an optional background image.
     *
     * @param front the front image
     * @param back the back image to draw behind it, or null
     */
    public void addSlide(Image front, Image back) {
        if (front == null) {
            throw new NullPointerException();
        }

        Slide s = new Slide();
        s.image = front;
        slides.addElement(s);

        // A null placeholder keeps `backgroundSlides` index-aligned with `slides`.
        if (back == null) {
            backgroundSlides.addElement(null);
        } else {
            s = new Slide();
            s.image = back;
            backgroundSlides.addElement(s);

        }

        // Only the first added slide primes the cached images; `paint` reloads both for the
        // current slide anyway.
        if (mainImage == null) {
            mainImage = loadMainImage();
            backImage = loadMainImage();
        }
    }

    /**
     * Adds a slide without a background image.
     *
     * @param mainImage the front image
     */
    public void addSlide(Image mainImage) {
        addSlide(mainImage, null);
    }

    /**
     * Returns the slide's image, or loads it from its path; a load failure yields null, which
     * `paint` answers by drawing the path as text.
     */
    private Image loadMainImage() {
        Slide s = (Slide) slides.elementAt(slideIndex);
        Image img = s.image;
        try {
            if (img == null) {
                img = Image.createImage(s.path);
            }
        } catch (IOException ex) {
        }

        return img;
    }

    private Image loadBackImage() {
        Slide s = (Slide) backgroundSlides.elementAt(slideIndex);
        if (s != null) {
            Image img = s.image;
            try {
                if (img == null) {
                    img = Image.createImage(s.path);
                }
            } catch (IOException ex) {
            }

            return img;

        } else {
            return null;
        }
    }

    public boolean isLastSlide() {
        // Compares against the last index, so the show ends after showing the final slide for one
        // delay.
        return slideIndex == slides.size() - 1;
    }

    public void nextSlide() {
        if (isLastSlide()) {
            running = false;
        } else {
            slideIndex++;
            repaint();
            serviceRepaints();
        }
    }

    public void paint(Graphics g) {
        // Drawing goes to the `GameCanvas` buffer, not to `g`; the call to `super.paint(g)` at the
        // end puts the buffer on screen.
        Graphics g2 = getGraphics();

        g2.setColor(0xffffff);
        g2.fillRect(0, 0, this.getWidth(), getHeight());

        mainImage = loadMainImage();
        backImage = loadBackImage();

        if (mainImage == null) {
            Slide s = (Slide) slides.elementAt(slideIndex);
            g2.drawString(s.path, 0, getHeight() / 2, Graphics.LEFT | Graphics.BASELINE);
        } else if (backImage != null) {
            g2.drawImage(backImage, getWidth() >> 1, getHeight() >> 1,
                Graphics.HCENTER | Graphics.VCENTER);

            // The front image is bottom-aligned with the centred background; with a height of 160
            // and a background 100 high, its bottom lands at 80 + 50 = 130.
            int y = (getHeight() >> 1) + (backImage.getHeight() >> 1);
            g2.drawImage(mainImage, getWidth() >> 1, y,
                Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            g2.drawImage(mainImage, getWidth() >> 1, getHeight() >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
        }


        super.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Any key ends the whole show, not just the current slide.
        running = false;
    }

    public void run() {
        running = true;
        // The deadline advances by exactly `delay` each time, so slow iterations do not push the
        // schedule back; with 2000 the first change comes 2000 after start.
        long nextSlideTime = System.currentTimeMillis() + delay;
        while (running) {
            if (System.currentTimeMillis() > nextSlideTime) {
                nextSlideTime += delay;
                nextSlide();
            }

            // Busy loop that yields the processor on each pass until `running` is cleared.
            Thread.yield();
        }
    }
}
