/*
 * Renders one race frame onto a MIDP GameCanvas and routes keypad input to the player car. The
 * session supplies track edge points, marking quads and sprite triples through setters, along with
 * colours, lap, timer and item state, then calls setCounts, which records how many sprites and
 * markings are valid and paints at once. HUD and font images load in the constructor, while sprite
 * strips load per slot through cacheImage, and slots that load the same file share one Image.
 * paintFrame draws the road, markings, sprites and HUD into the off-screen buffer and flushes it
 * once.
 */
package racing;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class RaceCanvas extends GameCanvas
{
	public static final int screenWidth = GameUtils.maxTextWidth;
	public static final int screenHeight = GameUtils.screenHeight;
	private static final int[] animFrames ={20,21,22,29,30,31,32,34,35};
	private RaceSession game;
	private int trackX[],trackY[];
	private int markingX[],markingY[];
	/**
	 * Triples of x, y and code, where (x,y) is the sprite's bottom-centre: paintFrame subtracts
	 * half the frame width from x and the full height from y.
	 */
	private int sprites[];
	private int markingCount;
	private int spriteCount;
	/**
	 * Maps a full resource path to the first slot that loaded it, and setCounts clears it.
	 */
	private Hashtable imageCache;
	private final String resourceDir;
	private Image imageSlots[];
	/**
	 * ARGB values, and setColors forces the alpha byte to opaque.
	 */
	private int bgColor =0xFF000000,roadColor =0xFF808080,markingColor =0xFFF0F000;
	/**
	 * A value of -1 for lap or place hides that HUD counter.
	 */
	private int lap =-1,totalLaps;
	private int place =-1;
	private int hudLevel =0;
	private int timer;
	/**
	 * frameCount swings between 0 and 60 in steps of blinkStep (plus or minus 2), and this drives
	 * the car bobbing.
	 */
	private int frameCount =0;
	private int blinkStep =1;
	private int countdown =-1;
	private int itemType;
	private boolean blink;
	private static String fontName ="fontsmall";
	private Image fontImage;
	private int digitWidth;
	private Image[]itemImages;
	private static int hudVariants =2;
	private Image[]hudImages;
	private Image lapImage,posImage;
	private PlayerCar player;

	public void setTrack(int x[],int y[])
	{
		this.trackX =x;
		this.trackY =y;
	}

	public void setMarkings(int x[],int y[])
	{
		this.markingX =x;
		this.markingY =y;
	}

	public void setSprites(int s[])
	{
		this.sprites =s;
	}

	private void loadImages()throws IOException
	{
		fontImage =loadImage("/gfx/"+fontName+".png");
		// The font strip holds 12 equal-width glyphs, and drawTime draws digit d as glyph d+1.
		digitWidth =fontImage.getWidth()/12;
		itemImages =new Image[5];
		// Index i matches itemType-12 in paintFrame, so item types 12 to 16 map to these five
		// icons, and type 14 has none.
		String[]names ={"HUD_boost","HUD_immune",null,"HUD_rocket","HUD_curse"};
		lapImage =loadImage("/gfx/HUD_lap.png");
		posImage =loadImage("/gfx/HUD_pos.png");
		for(int i =0;i<5;++i)
			if(names[i]!=null)itemImages[i]=loadImage("/gfx/"+names[i]+".png");
		hudImages =new Image[hudVariants];
		names =new String[]{"HUD_low","HUD_high"};
		for(int i =0;i<hudVariants;++i)
			hudImages[i]=loadImage("/gfx/"+names[i]+".png");
	}
	public static Image loadImage(String f)throws IOException
	{
		// This path yields null instead of throwing, so cacheImage leaves the slot empty.
		if(f.equals("/gfx/null.png"))return null;
		return Image.createImage(f);
	}
	public void cacheImage(int cacheSlot,String f)throws IOException
	{
		if(imageCache ==null)imageCache =new Hashtable();
		// The slot array grows to exactly cacheSlot+1 and keeps its existing entries, so any
		// non-negative slot is accepted.
		if(imageSlots ==null)imageSlots =new Image[cacheSlot +1];
		else if(cacheSlot >=imageSlots.length)
		{
			Image[]grown=new Image[cacheSlot +1];
			System.arraycopy(imageSlots,0,grown,0,imageSlots.length);
			imageSlots =grown;
		}
		// A filled slot is never reloaded, so repeated calls for the same slot do nothing.
		if(imageSlots[cacheSlot]!=null)return;
		f =resourceDir+f+".png";
		// Keying on the full path lets two slots share one load, e.g. if slots 3 and 7 both name
		// the same file, slot 7 gets slot 3's Image.
		Integer id =(Integer)imageCache.get(f);
		Image img;
		if(id ==null)
		{
			img =loadImage(f);
			// The path isn't recorded here, so a later request for the same file tries to load it
			// again.
			if(img ==null)
			{
				System.gc();
				return;
			}
			imageCache.put(f,new Integer(cacheSlot));
			try	{
				imageSlots[cacheSlot]=img;
			}catch(Exception e)
			{
			}
		}
		// same file already loaded into another slot: share it
		else imageSlots[cacheSlot]=imageSlots[id.intValue()];
		System.gc();
	}

	RaceCanvas(String resourceDir,RaceSession game)
	{
		// Passing false keeps game keys delivered to keyPressed and keyReleased.
		super(false);
		this.resourceDir =resourceDir;
		this.game =game;
		try	{
			loadImages();
			GameUtils.sound.releasePlayers();
			GameUtils.sound.loadPlayers();
		}catch(IOException u)
		{
			// Any image load failure aborts construction with an unchecked exception.
			throw new RuntimeException();
		}
	}

	public void release()
	{
		imageSlots =null;
		game =null;
		GameUtils.sound.stopVibration();
	}

	public void setColors(int background,int road,int marking)
	{
		bgColor =0xFF000000|background;
		roadColor =0xFF000000|road;
		markingColor =0xFF000000|marking;
	}

	// draws glyph n of the font strip at (x,y), keeping the current clip
	private void drawDigit(Graphics g,int x,int y,int n)
	{
		// Saves the caller's clip, opens a one-glyph window, then draws the strip shifted left by
		// n glyphs, e.g. with digitWidth 8 and n 3 the strip starts at x-24.
		int cx =g.getClipX(),cy =g.getClipY(),cw =g.getClipWidth(),ch =g.getClipHeight();
		int shift =digitWidth*n;
		g.setClip(x,y,digitWidth,fontImage.getHeight());
		g.drawImage(fontImage,x-shift,y,Graphics.TOP|Graphics.LEFT);
		g.setClip(cx,cy,cw,ch);
	}
	public void setCounts(int sprites,int markings)
	{
		// Dropping the cache means later cacheImage calls no longer share images with slots loaded
		// before this point.
		imageCache =null;
		spriteCount =sprites;
		markingCount =markings;
		paintFrame();
	}

	protected void drawTime(Graphics g,int time,int x,int y)
	{
		// time is in milliseconds and is shown as M, S, S and tenths, e.g. 83450 gives min 1, secH
		// 2, secL 3, ali 4. The x parameter is used as the row and y only picks the alignment.
		int min =(time/60000)%10;
		int sec =(time/1000)%60;
		int secH =sec/10;
		int secL =sec%10;
		int ali =(time/100)%10;

		int hsec =0;// left edge, or right-aligned when y is 8
		if(y==8) hsec =getWidth()-digitWidth*6;

		drawDigit(g,hsec                ,x,1+min);
		drawDigit(g,hsec+  digitWidth   ,x,  0  );
		drawDigit(g,hsec+2*digitWidth   ,x,1+secH);
		drawDigit(g,hsec+3*digitWidth   ,x,1+secL);
		drawDigit(g,hsec+4*digitWidth   ,x,  0  );
		drawDigit(g,hsec+5*digitWidth   ,x,1+ali);
	}
	public void paintFrame()
	{
		Graphics g =getGraphics();
		GameUtils.sound.pause();
		int midbas,midhaut;
		try	{
			g.setClip(0,0,getWidth(),getHeight());
			g.setColor(bgColor);
			g.fillRect(0,0,getWidth(),getHeight());
			// Left-edge point i pairs with right-edge point n-1-i. The loop reads indices 0 to 8
			// from the front and the mirrored ones from the back, filling eight bands between
			// consecutive pairs.
			int nMoins1=trackX.length-1;
			midbas=1; midhaut=nMoins1-1;
			int x0=trackX[midbas-1];
			int x1=trackX[midbas  ];
			int _x0=trackX[midhaut +1];
			int _x1=trackX[midhaut  ];
			int y0=trackY[midbas-1];
			int y1=trackY[midbas  ];
			int _y0=trackY[midhaut +1];
			int _y1=trackY[midhaut  ];
			for(int i=0;i!=8;)
			{
				// The newer pair is the top edge and the previous pair the bottom, so a band draws
				// only when the earlier point lies lower on screen.
				fillTrackSegment(x1,y1,_x1,_y1,x0,y0,_x0,_y0,roadColor,g);
				i++;midbas=i;midhaut=nMoins1-i;
				x0=x1;x1 =trackX[midbas  ];
				_x0=_x1;_x1 =trackX[midhaut  ];
				y0=y1;y1 =trackY[midbas  ];
				_y0=_y1;_y1 =trackY[midhaut  ];
			}
			if(markingX !=null)
				for(markingCount--;markingCount >=0;markingCount--)
					fillPolygon(4,markingX,4*markingCount,markingY,4*markingCount,markingColor,g);
			// each sprite is x, y, and image slot * 6 + frame
			for(int off=3*spriteCount;spriteCount>0;spriteCount--)
			{
				off -=3;
				int sprite =sprites[off+2];
				int kind=sprite/6;
				boolean mirror;

				mirror=false;
				int imagei=sprites[off+2];
				Image image=imageSlots[imagei/6];
				if(image!=null)
				{
					int frame=sprites[off+2];
					frame=frame%6;
					if(mirror)
						if(frame>3)
							frame=3;

					final int divisor= mirror ? 4 :  6 ;
					int width=image.getWidth()/divisor;
					int height=image.getHeight();
					int x=sprites[off]-(width>>1);
					int y=sprites[off+1]-height;
					// Codes in slots 10 to 16 and slot 8 first draw a base from slot 40+track,
					// then are lifted 16 pixels.
					if(kind>=10&&kind <=16){
						drawSprite(x,y,40+ game.getTrack(),0,frame,1,g);
						y-=16;
					}
					if(kind==8){
						drawSprite(x,y + 16,40+ game.getTrack(),0,frame,0,g);
						x-=2;
						y-=16;
					}
					// Codes up to 29 (slots 0 to 4) are cars, where v is the slot, used as the
					// index into game.cars, and colo is the column drawn from slot 36+track, e.g.
					// code 14 gives v 2 and colo 2.
					if(sprites[off+2]<=29){
						int colo=sprites[off+2];
						int v=colo;
						int spriteBase=36+game.getTrack();
						if(colo>=0&&colo<6){v=0;colo-=0;drawSprite(x,y+16,spriteBase,colo,0,0,g);}
						else if(colo>=6&&colo<12){v=1;colo-=6;drawSprite(x,y+16,spriteBase,colo,0,0,g);}
						else if(colo>=12&&colo<18){v=2;colo-=12;drawSprite(x,y+16,spriteBase,colo,0,0,g);}
						else if(colo>=18&&colo<24){v=3;colo-=18;drawSprite(x,y+16,spriteBase,colo,0,0,g);}
						else if(colo>=24&&colo<30)	{
							v=4;
							colo-=24;
							drawSprite(x,y+16,spriteBase,colo,0,0,g);}
						x-=2;
						y-=16;

						// bobbing offset for the cars
						if(frameCount ==60)blinkStep =-2;
						if(frameCount ==0)blinkStep =2;
						frameCount +=blinkStep;

						y+=(frameCount/15)>>1;
						// remember where the player's car was drawn
						if(game.cars[v]==player){
							player.screenX = x;
							player.screenY = y;
						}
					}
					// Clips to one frame column and shifts the strip by frame widths, then
					// restores the full-screen clip.
					g.setClip(x,y,width,height);
					g.drawImage(image,x-width*frame,y,Graphics.TOP|Graphics.LEFT);
					g.setClip(0,0,GameUtils.maxTextWidth,GameUtils.screenHeight);

				}
			}
			if(player.isBoosting() && player.item == 12 ){
				int boost_frame = 45;
				int x = player.screenX +7;
				int y = player.screenY+16;
				drawSprite(x, y, boost_frame, 0, 0,0, g);
				g.setClip(0,0,GameUtils.maxTextWidth,GameUtils.screenHeight);
			}
			int timerToDraw = 0;	
			if(timer<0){
				// A negative timer is the start countdown, e.g. -2500 gives 3, drawn centred as
				// glyph 4, while the race time shows zero.
				int c =-timer/1000+1;
				drawDigit(g,(GameUtils.maxTextWidth-digitWidth)>>1,(getHeight()-fontImage.getHeight())>>1,1+c);				
			}
			else timerToDraw = timer;
			// Race time goes on the right of row 0, and the countdown time on the left of the same
			// row.
			drawTime(g,timerToDraw,0 ,8);
			if(countdown >=0)drawTime(g,countdown,0,4);
			if(lap !=-1)
			{
				int m=0;
				g.drawImage(lapImage,m,0,Graphics.TOP|Graphics.LEFT);
				m+=lapImage.getWidth()+digitWidth;
				// Lap, the separator glyph 0x0B and the total are each one glyph, so only single
				// digits fit.
				drawDigit(g,m,0,lap +1);
				m+=digitWidth;
				drawDigit(g,m,0,0x0B);
				m+=digitWidth;
				drawDigit(g,m,0,totalLaps+1);
			}
			if(place!=-1)
			{
				int m =getWidth()-(posImage.getWidth()+2*digitWidth);
				int n =getHeight()-fontImage.getHeight();
				g.drawImage(posImage,m,n,Graphics.TOP|Graphics.LEFT);
				drawDigit(g,m+posImage.getWidth()+digitWidth,n,place+1);
			}
			g.drawImage(hudImages[hudLevel],0,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
			// itemType -1 hides the icon, and when blink is set the icon shows only while
			// timer/300 is odd, toggling every 300 ms.
			if(itemType!=-1)
				if(!blink||(timer/300&1)!=0)
					g.drawImage(itemImages[itemType-12],getWidth()>>1,getHeight()-1,Graphics.BOTTOM|Graphics.HCENTER);
		}catch(Exception e){ }

		// Flushing happens even when drawing stopped early on an exception, so a partial frame can
		// appear.
		flushGraphics();
		System.gc();
	}


	/**
	 * Slots below 41 hold six-column strips, slot 45 two columns, and others one. The clip is
	 * inset by decW and decH on both sides, and shift selects the column.
	 */
	private void drawSprite(int x,int y,int i,int shift,int decW,int decH,Graphics g)
	{
		final int divisor=  6  ;
		Image image=imageSlots[i];
		int width=image.getWidth();
		if(i < 41)
			width/=divisor;
		if(i == 45)
			width=width>>1;
		g.setClip(x+decW,y+decH,width-(decW<<1),image.getHeight()-(decH<<1));
		g.drawImage(image,x-width*shift,y,Graphics.TOP|Graphics.LEFT);
	}
	public void setPlayer(PlayerCar car){
		this.player = car;
	}
	protected void keyPressed(int k)
	{
		// Soft keys open the options list and stop the session. Keys 2, 4, 6 and 8 act the same as
		// the UP, LEFT, RIGHT and DOWN game actions.
		switch(k)
		{
		case -7:
		case -6:
			GameUtils.midlet.getDisplay().setCurrent(new OptionsList(this,game,GameUtils.resources));
			game.requestStop();
			GameUtils.sound.stopVibration();
			break;
		case KEY_NUM2:player.useItem();break;
		case KEY_NUM4:player.setTurn(2);break;
		case KEY_NUM6:player.setTurn(1);break;
		case KEY_NUM8:player.toggleFast();break;
		default:
			switch(getGameAction(k))
			{
			case UP:player.useItem();break;
			case LEFT:player.setTurn(2);break;
			case RIGHT:player.setTurn(1);break;
			case DOWN:player.toggleFast();break;
			}
		}
	}

	protected void keyReleased(int k)
	{
		// Only releasing a turn key resets steering to 0, and other releases are ignored.
		switch(k)
		{
		case -7:
		case -6:
			break;
		case KEY_NUM4:
		case KEY_NUM6:player.setTurn(0);break;
		default:
			switch(getGameAction(k))
			{
			case LEFT:
			case RIGHT:
				player.setTurn(0);break;
			}
		}
	}

	public Displayable getDisplayable()
	{
		return this;
	}

	public void setLapInfo(int m,int total,int n)
	{
		lap =m;
		totalLaps =total;
		place =n;
	}

	public void setTimer(int timer,int countdown)
	{
		this.timer =timer;
		this.countdown =countdown;
	}

	/**
	 * i is an item type (12 to 16, or -1 for none), uniq turns on blinking, and level indexes
	 * hudImages, so it must be 0 or 1.
	 */
	public void setItem(int i,boolean uniq,int level)
	{
		itemType =i;
		blink =uniq;
		hudLevel =level;
	}
	/**
	 * Fills a trapezoid row by row with 8.8 fixed-point edges, e.g. a left edge moving from 10 to
	 * 20 over h 5 gives dx0 512, which is 2 pixels per row. A zero or negative height draws
	 * nothing.
	 */
	void fillTrackSegment(int x1,int y1,int x0,int y0,int x1_,int y1_,int x0_,int y0_,int c,Graphics g)
	{
		g.setColor(c);
		int h =y1_-y1;
		if(h ==0)return;
		int dx0 =((x1_-x1) << 8)/h;
		int dx1 =((x0_-x0) << 8)/h;
		int x =x1 << 8,y=y1,xf =x0 << 8;
		for(int n =0;n<h;n++)
		{
			g.drawLine(x>>8,y,xf>>8,y);
			x+=dx0;
			xf+=dx1;
			y++;
		}
	}
	/**
	 * A scanline fill where downward edges fill xhaut and upward edges fill xbas per row, so every
	 * y must stay below 200. Edges touching a negative y are skipped, and fewer than 3 vertices
	 * draw nothing.
	 */
	void fillPolygon(int n,int tab_x[],int ox,int tab_y[],int oy,int col,Graphics g_)
	{
		g_.setColor(col);
		int max_buf_size=200; 
		int xbas[]=new int[ max_buf_size ];
		int xhaut[]=new int[ max_buf_size ];
		if(n<3) return;
		int minymin=9999;
		int maxymax=0;
		for(int i=0;i<n;i++)
		{
			int x0 =tab_x[ox+i];
			int y0 =tab_y[oy+i];
			int x1 =tab_x[ox+i+1];
			int y1 =tab_y[oy+i+1];
			if(i ==n-1)
			{
				x1=tab_x[ox];
				y1=tab_y[oy];
			}
			if(y0<0||y1<0)continue;
			if(y0<y1)
			{
				if(y0<minymin)minymin=y0;
				if(y1>maxymax)maxymax=y1;
				int dx=x1-x0;
				int dy=y1-y0;
				int dmx;
				if(dx==0)dmx=0;else
					dmx=(dx << 8)/dy;
				int x =x0 << 8;
				for(int m =0;m<dy;m++){
					xhaut[y0+m]=x>>8;
					x+=dmx;
				}
			}
			else{
				if(y1<minymin)minymin=y1;
				if(y0>maxymax)maxymax=y0;
				int dx=x0-x1;
				int dy=y0-y1;
				// Horizontal edges set both row bounds directly, ordered by x.
				if(dy==0){
					if(dx<0) {
						xbas[y0]=x1;
						xhaut[y0]=x0;
					}
					else {
						xbas[y0]=x0;
						xhaut[y0]=x1;
					}
					continue;
				}
				int dmx;
				if(dx==0)dmx=0;
				else dmx=(dx << 8)/dy;
				int x =x1 << 8;
				for(int m =0;m<dy;m++){
					xbas[y1+m]=x>>8;
					x+=dmx;
				}
			}
		}
		int y=minymin;
		// Draws rows minymin up to maxymax-1.
		for(int i=0;i<maxymax-minymin;i++){
			g_.drawLine(xbas[y+i],y+i,xhaut[y+i],y+i);
		}
	}

}
