/*
 * Splash canvas that animates in its own thread and then creates the game screen. run advances the
 * animation one step per tick and repaints: the logo slides in from the left, the overlay image
 * moves onto it and bounces to rest, then a strip of the logo is revealed from left to right. When
 * the strip is full, running turns false, paint switches to the static logo with a progress bar
 * fed by advanceProgress, and run builds the GameCanvas. Most animation state is static and
 * shared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources extends Canvas implements Runnable {

    public MainMidlet midlet;
    public boolean running = true;
    public boolean paused = false;
    public static int progress;
    public Thread animThread;
    public static int logoWidth;
    public static int logoHeight;
    public static Image overlayImage; // overlay that moves onto the logo
    public static int overlayX = 360;
    public static int overlayY = 160;
    public static int scrollSpeed = 10;
    public static int fallSpeed = 30;
    public boolean reachedTarget = false;
    public static int bounceDirection = 1;
    public static int phase = 0;
    public static int barWidth = 0;
    public static int accelerationStep = 5;
    // horizontal offset of the logo while it slides in
    public static int logoOffsetX = -960;

    public Resources(MainMidlet parent) {
        midlet = parent;
        setFullScreenMode(true);

        try {
            GameCanvas.splashImage = GameCanvas.loadImage("/CompanyLogo.png");
            logoWidth = GameCanvas.splashImage.getWidth();
            logoHeight = GameCanvas.splashImage.getHeight();
            overlayImage = GameCanvas.loadImage("/O.png");
        } catch (Exception ex) {
            System.out.println("logo image not found\n" + ex);
        }
    }

    public final void paint(Graphics g) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);

        int[] frameColors = {0x000000, 0xffffff};

        // static logo with progress bar (used during loading phase)
        if (running == false) {
            g.drawImage(GameCanvas.splashImage, 120 - logoWidth / 2, 160 - logoHeight / 2, Graphics.TOP | Graphics.LEFT);

            // The black 120 by 9 rectangle with the white one inset by a pixel leaves a one-pixel
            // black frame. The fill is clipped to 116 pixels, but progress stops at 100, so a full
            // bar covers 100 of them.
            for (int i = 0; i < 2; i++) {
                g.setColor(frameColors[i]);
                g.fillRect(60 + i, 305 + i, 120 - (i * 2), 9 - (i * 2));
            }

            g.setColor(181, 49, 57);

            g.setClip(62, 307, 116, 5);
            g.fillRect(62, 307, progress, 5);
        } else {
            // animated logo with overlay
            drawFrame(g, 120 - logoWidth / 2 + logoOffsetX, 160 - logoHeight / 2);
        }
    }

    public static final void drawFrame(Graphics g, int x, int y) {
        // overlay drawing
        g.drawImage(overlayImage, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);

        // first part of the logo
        g.setClip(x + 21, y + 20, 60, 19);
        g.drawImage(GameCanvas.splashImage, x, y, Graphics.TOP | Graphics.LEFT);

        // second part of the logo, revealed up to barWidth
        g.setClip(0, 0, 240, 320);
        // barWidth grows from 0 to logoWidth in run, so this 6-row strip appears from the logo's
        // left edge.
        g.setClip(x, y + 43, barWidth, 6);
        g.drawImage(GameCanvas.splashImage, x, y, Graphics.TOP | Graphics.LEFT);

        // reset clip
        g.setClip(0, 0, 240, 320);
    }

    public final void run() {

        while (running == true) {

            if (paused) {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }

                paused = false;
            } else {

                if (phase < 2) {
                    if (logoOffsetX < 0) {
                        // slide logo from left to center before overlay animation
                        logoOffsetX += fallSpeed * 2;
                        if (logoOffsetX >= 0) {
                            logoOffsetX = 0;
                        }
                        GameCanvas.advanceFrame();
                        GameCanvas.updateAnimation();
                    } else {
                        if (overlayX > 120 - logoWidth / 2) {
                            overlayX -= scrollSpeed;
                            if (overlayX <= 120 - logoWidth / 2) {
                                overlayX = 120 - logoWidth / 2;
                            }
                        }

                        overlayY += fallSpeed * bounceDirection;

                        if (overlayY >= 160 - logoHeight / 2) {
                            bounceDirection = -bounceDirection;
                            overlayY = 160 - logoHeight / 2;

                            if (!reachedTarget) {
                                reachedTarget = true;
                            }
                        }

                        // phase counts ticks in a row that end with the overlay on its target and
                        // falls to 0 on any other tick, so 2 means it has come to rest. Starting
                        // at speed 30 with step 5, the first tick passes the target and is
                        // clamped, and the rebounds then peak 75, 50, 30, 15 and 5 pixels above it
                        // before two ticks in a row end on it.
                        if (reachedTarget) {
                            fallSpeed += (accelerationStep * bounceDirection);

                            if (overlayY == 160 - logoHeight / 2) {
                                phase++;
                                if (phase >= 2) {
                                    phase = 2;
                                }
                            } else {
                                phase = 0;
                            }
                        }
                    }
                } else {
                    // Each tick reveals 20 more pixels. The tick that reaches logoWidth clears
                    // running, and the repaint that follows already draws the static logo with the
                    // progress bar.
                    if (barWidth < logoWidth) {
                        barWidth += 20;
                        if (barWidth >= logoWidth) {
                            barWidth = logoWidth;
                            running = false;
                        }
                    }
                }

                GameCanvas.sleep(83);

                repaint();
                serviceRepaints();
            }
        }

        // Transition 10 starts here only if progress has already reached 100 when the new
        // GameCanvas exists.
        midlet.gameScreen = new GameCanvas(midlet);
        if (progress >= 100) {
            midlet.gameScreen.startTransition(10);
        }
        System.gc();
    }

    public final void advanceProgress() {
        // Five calls fill the bar; later calls stay at 100.
        progress += 20;
        if (progress >= 100) {
            progress = 100;
        }

        this.repaint();
    }
}
