/*
 * A MIDlet that plays a looping frame animation on a canvas, driven by a timer that repaints and
 * then advances a shared frame index under oSyncLock every 800 ms. The index starts at -1, so
 * paint shows the logo screen and the first tick loads the sprite sheet before resetting the index
 * to 0. Each frame is a list of rectangles cut from that sheet and drawn at offsets from a base
 * point, with an optional caption line below. After the last frame, five more ticks pass before
 * the index wraps to 0.
 */
package newyear;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet implements CommandListener {

	private final String oPathString = "/newyear/";
	
	/**
	 * Base point for all frame parts, computed once in drawOneImage from the first part drawn.
	 */
	private int basicX = 0;
	private int basicY = 0;
	private boolean isHasGetBasicXY = false;
	
	private boolean oShowProgress = false;
	private boolean imageHasLoaded = false;
	
	private final int oInterval = 800;
	/**
	 * Defaults only; the constructor replaces both with the canvas size.
	 */
	private int oWidth = 240;
	private int oHeight = 192;
	/**
	 * Written by drawOneImage for each part and read by paint straight afterwards to place that
	 * part.
	 */
	private int wholeX = 0;
	private int wholeY = 0;
	private int oFontX = 0;
	private int oFontY = 0;

	/**
	 * Guards oFrameSeq and oLoop between the timer thread and paint.
	 */
	private Object oSyncLock;
	/**
	 * Selects the outer sequence in oPictures; only index 0 exists and nothing changes it.
	 */
	private int oLoop =0 ;
	private int oFrameSeq = 0;

	private AniCanvas oAniCanvas;
	private Timer oTimer;
	private AniTimerTask oTask;
	private Image oImage;
	
	// Per frame, a list of parts: {offsetX, offsetY, srcX, srcY, width, height}
	private int[][][][] oPictures={
			{
				  {{  0 ,  0 ,   66,  53, 240,200}},
					{{  0,  67,    0,  255, 102,104},
		                  {100,   66,    6,   28, 57, 105},
		                  {153,  66, 527,  131, 87,105},
		                  { 95,  146,   87,    3, 8, 8}},
					{{  0,  67,    6,  134,  42,104},
		                  { 201,  71,  264,    255,  39,99},
		                  {46,  130,   67,    2, 9, 7},
		                  {49,  146,   77,    2, 8, 8},
		                  {54,   66,  105,  255, 157,106}},
					{{  0,  159,  207,    0,2,12},
									{  0,  65,   49,   134, 15,26},
									{  0,   92,  201,     13, 21,20},
							{ 33,   53,  459,   239,164,119}},
						{{0,92,287,0,2,3},
			            {118,85,309,0,116,86},
						{12,99,149,2,50,50},
						{64,99,96,2,50,50}},
						{{118,59, 358,  233,100,128},
			             { 12,59, 527,  3, 104,126}},
						{ {105,118,225,12,11,20},
						  {109,109, 427,0,2,3},
		                  {109,113,447,0,2,4},
		                  {120,31,428,11,95,163},
		                  {20, 106, 308, 245, 48, 87},
						  {20 ,32, 309,170, 48, 73},
						  {69,118,   50,  163,13,20},
						  {69,141,    202,  35, 47, 15},
						  {70,33,309,88,46,78},
						  {73,174,7,20,2,4},
						  {73,178,23,2,39,14},
						  {75,109,47,20,2,3},
						  {75,113,67,20,2,3},
						  {83,162,69,32,20,4},
						  {83,167,70,25,20,6},
						  {84,114,71,15,18,7},
						  {89,123,7,1,8,15}}
			}
	};
	private int frameLen = 0;
	/**
	 * Caption per frame index, with the same count as frames; an empty entry draws no caption
	 * band, while the single space still draws a blank white band.
	 */
	private String[] oDialog={" ","","","","","",""};
 

	static class AniTimerTask extends TimerTask{

		public AniCanvas oCanvas;
		private final MainApp app;
		
		AniTimerTask(MainApp aApp){
			app = aApp;
		}
		/**
		 * With seven frames, the index runs 0 to 11 and then wraps, so indices 7 to 11 are five
		 * ticks on which paint draws no frame.
		 */
		public void run() {			
			oCanvas.repaint();

			synchronized(app.oSyncLock){
				if(app.oFrameSeq < 0){
					// Runs while the lock is held, so paint's locked section waits until loading
					// ends and the index is 0.
					app.LoadImage();
					app.oLoop = 0;
					app.oFrameSeq = 0;
				}else{
					app.oFrameSeq++;					
					if(app.oFrameSeq >= app.frameLen + 5) {
						app.oFrameSeq = 0;
					}
				}
			}
		}
	}
	
	static class AniCanvas extends Canvas{		

		private final MainApp app;
		private Font oFont ;		
		
		public AniCanvas(MainApp aApp){
			app = aApp;
			oFont = Font.getDefaultFont();
		}
		
		/**
		 * On a 240x320 canvas the white box spans x 192 to 240 at y 240, and the text starts at x
		 * 7.
		 */
		public void drawCurtain(Graphics g) {
			String tInfor = "正在载入,请稍候...";
			g.setColor(0x00FFFFFF);
			g.fillRect(app.oWidth-48,  app.oHeight - (app.oHeight >> 2), 48, 20);
			g.setColor(0x00000000);
			g.drawString(tInfor, app.oWidth >> 5, app.oHeight - (app.oHeight >> 2), Graphics.TOP|Graphics.LEFT);
		}

		/**
		 * Builds a mutable w-by-h image and draws the whole sheet shifted by minus x and minus y,
		 * so only the source rectangle lands inside it. Returns null after an alert if this fails.
		 */
		private synchronized Image drawOneImage(int[] imageInfo){
			int x = 0,y =0,w = 0, h = 0;
			Image image = null;			
			try{
				app.wholeX = imageInfo[0];
				app.wholeY = imageInfo[1];
				
				x = imageInfo[2];
				y = imageInfo[3];
				
				w = imageInfo[4];
				h = imageInfo[5];	

				// Uses only the first part ever drawn: a 240x200 part on a 240x320 canvas with a
				// 16-pixel font gives basicX 0, basicY (320-200-16)>>1 = 52 and caption row 252.
				if(!app.isHasGetBasicXY) {			
					app.basicY = (app.oHeight - h - app.oAniCanvas.oFont.getHeight())>> 1;
					app.basicX = (app.oWidth - w) >> 1;
					app.oFontY = app.basicY+h;
					app.isHasGetBasicXY = true;
				}				
				
				image = Image.createImage(w, h);
				Graphics g = image.getGraphics();
				g.drawImage(app.oImage, 0-x, 0-y, Graphics.TOP|Graphics.LEFT);				
			}catch(Exception e){
				String msg = "error while drawimge or drawstring. " + e.getMessage();
				app.showPrompts(msg);
			}
			
			return image;
		}

		
		public void paint(Graphics g) {
			
			// Draws the curtain outside the lock so it can appear while LoadImage holds it. Once
			// the image is loaded, it clears the screen once and drops the flag.
			if(app.oShowProgress) {
				drawCurtain(g);
				if(!app.imageHasLoaded)
					return;
				g.setColor(0x00FFFFFF);
				g.fillRect(0, 0, app.oWidth, app.oHeight);
				g.setColor(0x00000000);
				app.oShowProgress = false;
			}
			
			synchronized(app.oSyncLock){
				if(app.oFrameSeq < 0){
					app.ShowLogo(g);
					return;
				}
				if(app.oFrameSeq < app.frameLen){
					
					int curFrameLen = app.oPictures[app.oLoop][app.oFrameSeq].length;

					for(int i=0; i<curFrameLen;i++ ){
						
						Image image = this.drawOneImage(app.oPictures[app.oLoop][app.oFrameSeq][i]);
						
						if(image != null){
							g.drawImage(image, app.basicX+app.wholeX, app.basicY+app.wholeY, Graphics.TOP|Graphics.LEFT);
						}
					}
					if(app.oDialog[app.oFrameSeq].length() == 0) return;
					
					g.setColor(0x00FFFFFF);
					g.fillRect(0, app.oFontY, app.oWidth, oFont.getHeight());					
					g.setColor(0x00000000);
					// Centres the caption: a 100-pixel string on a 240-pixel canvas starts at x
					// 70.
					app.oFontX = (app.oWidth - oFont.stringWidth(app.oDialog[app.oFrameSeq])) >>1;
					g.drawString(app.oDialog[app.oFrameSeq], app.oFontX, app.oFontY, Graphics.TOP|Graphics.LEFT);					
				}
			}
		}
	}

	
	private void LoadImage(){
		
		String tFilename = "picture.png";
		try {			
			oShowProgress = true;
			
			oAniCanvas.repaint();
			
			// This sleep gives the display thread time to paint the loading curtain before the
			// blocking decode. paint draws the curtain outside oSyncLock, which this thread still
			// holds when called from the timer task.
			Thread.sleep(50);

			oImage = Image.createImage(oPathString + tFilename);
			
		} catch (Exception e) {
			this.showPrompts(e.getMessage());
		}
		
		// Set even when loading failed, so paint stops returning right after the curtain.
		imageHasLoaded = true;
		
		oAniCanvas.repaint();
	}
	
	/**
	 * Decodes both images again on each call while the index is negative.
	 */
	private void ShowLogo(Graphics g){
		try {
			Image oAnykaImage = Image.createImage("/newyear/anyka.png");
			Image oLogoImage = Image.createImage("/newyear/logo.png");
						
			g.drawString("技术提供：",0, 10, Graphics.TOP|Graphics.LEFT);
			g.drawImage(oAnykaImage,  110, 36, Graphics.TOP|Graphics.LEFT);
			
			g.drawString("内容提供：",0, 80, Graphics.TOP|Graphics.LEFT);
			g.drawImage(oLogoImage,  110, 106, Graphics.TOP|Graphics.LEFT);
			
		} catch (Exception e) {
			this.showPrompts(e.getMessage());
		}		
	}
	
	public MainApp(){
		oSyncLock = new Object();
		oLoop = 0;
		// A negative frame index shows the logo and loads the image on the first tick
		oFrameSeq = -1;

		oAniCanvas = new AniCanvas(this);
		oAniCanvas.addCommand(new Command("退出", Command.SCREEN, 1));
		oAniCanvas.setCommandListener(this);
		
		oTimer = new Timer();
		oTask = new AniTimerTask(this);
		oTask.oCanvas = oAniCanvas;
		// First tick at 600 ms, then every oInterval milliseconds.
		oTimer.schedule(oTask, 600, oInterval);
		
		oWidth = oAniCanvas.getWidth();
		oHeight = oAniCanvas.getHeight();
		// Must be set before the first tick, since run and paint compare the index against it.
		this.frameLen = oPictures[0].length;		
	}
	
		
	public void startApp() {
		Display.getDisplay(this).setCurrent(oAniCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		oTimer.cancel();
	}

	/**
	 * Ignores null or empty text; the alert stays until dismissed and then returns to the canvas.
	 */
	private void showPrompts(String msg){	
		if(msg == null || msg.length() <= 0) return;
		Alert alert = new Alert("message", msg, null, AlertType.ALARM);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert,  oAniCanvas);
	}

	/**
	 * Clears the display, cancels the timer through destroyApp and then signals the platform that
	 * the MIDlet has ended.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c.getLabel() == "退出"){
			Display.getDisplay(this).setCurrent(null);
			this.destroyApp(true);
			this.notifyDestroyed();
		}
	}

}
