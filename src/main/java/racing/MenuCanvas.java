/*
 * Loading screen. The constructor loads a background image and text lines from GameUtils.resources
 * and makes this canvas current. run then redraws it about every 100 ms, with two centred lines
 * and a growing row of dots, until running is cleared.
 */
package racing;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class MenuCanvas extends GameCanvas implements Runnable 
{
	/**
	 * volatile so that clearing it from another thread stops the loop.
	 */
	public volatile boolean running = true;
	private int frame=0;
    public Thread thread;
    private int screenWidth;
    private int screenHeight;
    public Image background;
   
    private String[]menuItems;

	MenuCanvas()
	{
		super(false);
		
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        
		background = GameUtils.resources.loadImage("menubackground");
		menuItems = GameUtils.resources.loadTextLines(9);
		
		GameUtils.midlet.getDisplay().setCurrent(this);
	}
	
    
    public void run() 
    {
        while (running)
        {
        	Graphics g = getGraphics();
        	String loading = new String(".......");	
 			
        	// menu background, unless endLoading has just dropped it
        	Image background = this.background;
        	// Using the local copy keeps the null check and the draw on one reference. The image
        	// is centred by halving the spare width and height.
        	if (background != null) g.drawImage(background, (screenWidth-background.getWidth())>>1, (screenHeight-background.getHeight())>>1, Graphics.TOP | Graphics.LEFT);
        	
        	// -1 sets every colour bit, which gives white.
        	g.setColor(-1);
        	// frame cycles through 1 to 6 and then 0, so the substring below shows 2 to 7 dots,
        	// then 1.
        	if((++frame) > loading.length() - 1) frame = 0;
        	int t = (GameUtils.resources.fontHeight(0, g));
        	int x = (screenWidth >> 1);
        	int y = (screenHeight >> 1);
        	
        	g.drawString(menuItems[0], x, y - t, Graphics.TOP|Graphics.HCENTER);
        	g.drawString(menuItems[1], x, y, Graphics.TOP|Graphics.HCENTER);
        	g.drawSubstring(loading, 0, frame+1, x, y + t, Graphics.TOP|Graphics.HCENTER);
        	// flush the buffer
            flushGraphics();
            
            // pause between frames
            if (Thread.currentThread() == thread) 
            {
                try 
                {
                    // Sleeps only when the loop runs on the thread stored in the thread field.
                    Thread.sleep(100);
                } catch (InterruptedException e) 
                {
                }
            }
        }
    }


}
