/*
 * Full-screen canvas that first shows a two-second splash and then serves as the surface for the
 * browser's slideshow. setFlash loads the splash image and starts run, which paints it, waits and
 * switches to the main menu. Afterwards setImage stores the next slide, shrunk with fit when the
 * midlet's bFit flag is set, and show paints it synchronously. paint draws a stored image once and
 * then clears it, so later repaints show the loading or end text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MCanvas extends Canvas implements Runnable {
	private Thread t;
	private Image m_bg,bg;
	private SlideShow midlet;
	private int x=0;
	private int y=0;
	String rt1 = null;

	String rt2 = null ;
	private boolean bFlash = false;
	boolean r = false;
	private boolean bRun = true;	
	MCanvas(SlideShow midlet){
		setFullScreenMode(true);
		this.midlet = midlet;
		// Centre point. Slides are drawn at it with anchor HCENTER|VCENTER.
		x = this.getWidth()/2;
		y = this.getHeight()/2;
	}
	public void setFlash(){			
		try {		
			m_bg = Image.createImage("/flash.png");
		} catch (Exception e) {System.out.println("error get img:" + e);}
		bFlash = true;	
		t = new Thread(this);
		t.start();
	}
	public void run() {	
		try{
		if (bFlash){
 			repaint();
			Thread.sleep(2000);
 			Thread.yield();			
			bFlash = false;
			m_bg = null;	 		
			this.midlet.display.setCurrent(midlet.pList);
		}
		while(bRun){
			Thread.sleep(200);
 			Thread.yield();
		}
		} catch (Exception e) {} 
	}
	public void setImage(Image img) {		
		if(img!=null) {		
			if (midlet.bFit) m_bg = fit(img); 
			else m_bg = img;
		}

  	}
	public void show() {		
		repaint();
		serviceRepaints();		
	}
	public void paint (Graphics g) {
 		if (bFlash){
 			g.setColor(0,0,0);
			g.fillRect(0,0,this.getWidth(),this.getHeight());	
			g.drawImage(m_bg,this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
 		}
		else	if (m_bg ==null)
		{
			g.setColor(255,255,255);
			g.fillRect(0,0,this.getWidth(),this.getHeight());	
			g.setColor(0,0,0);
			// bEnd, set by the browser after the last slide, chooses the end text over the loading
			// text.
			if (midlet.bEnd) 
				g.drawString("End of slide show",this.getWidth()/2 -50,this.getHeight()/2,Graphics.TOP|Graphics.LEFT);			 
			else g.drawString("Loading..",this.getWidth()/2 -30,this.getHeight()/2,Graphics.TOP|Graphics.LEFT);	 		
		}
 		else {
			g.setColor(255,255,255);
			g.fillRect(0,0,this.getWidth(),this.getHeight());	
			g.drawImage(m_bg,x,y,Graphics.HCENTER|Graphics.VCENTER);
			m_bg = null;
			// In demo mode, text is drawn over every slide.
			if (midlet.bDemo) {			
 			g.setColor(255,0,0);
			g.drawString("Demo version",this.getWidth()/2 -35,this.getHeight()/2,20);
			g.drawString("Slide Show",this.getWidth()/2 -28,this.getHeight()/3,20);
			g.drawString("www.vendor.example",this.getWidth()/2 -40,this.getHeight()/3 *2,20);
			}
		}
	}

	/**
	 * Shrinks proportionally to fit the screen and never enlarges. For example, a 320x240 image on
	 * a 176x208 screen is wider in proportion (320*208 > 240*176), so the height becomes
	 * 176*240/320 = 132, giving 176x132.
	 */
	private Image fit (Image one) {
		int w1 =  one.getWidth();  // pixels
		int h1 = one.getHeight();
		int w2 =  this.getWidth();    
		int h2 = this.getHeight();
		if (w1 <= w2 && h1 <= h2) return (one);    		
		if (w1 <= w2 && h1 > h2) w2 =(h2*w1)/h1;
		else if (w1 > w2 && h1 <= h2) h2 = (w2*h1)/w1;		
		else if (w1 > w2 && h1 > h2) {
			if (w1*h2 > h1*w2)
				{ h2 = (w2*h1)/w1;}
			else { w2 =(h2*w1)/h1;}	
		}

		// scale by copying one source pixel per target pixel through a 1x1 clip
		Image temp = Image.createImage(w2,h2);   	
		Graphics g = temp.getGraphics();   	
		for(int y = 0; y<h2; y++) {     		
			for(int x = 0; x < w2; x++) {     			
				g.setClip(x,y,1,1);     			
				// Offsetting the source places pixel (x*w1/w2, y*h1/h2) at (x, y). For example,
				// with w1 = 320 and w2 = 176, target column 100 draws the image at 100-181 = -81,
				// so source column 181 lands inside the clip.
				g.drawImage(one, x-(x*w1)/w2, y-(y*h1)/h2, Graphics.TOP|Graphics.LEFT);     		
			}   	
		}
		// Copies the drawn buffer into an immutable image.
		Image img2 = Image.createImage(temp);
		temp = null ;
		return (img2);
  	}
	protected void keyPressed(int keyCode) { 		
		if ( bFlash) return;		 
		// The two listed codes cancel the show and leave user control; any other key returns to
		// the menu once the show has ended, or asks for the next slide in user-control mode.
		if ( keyCode!= -5 && keyCode !=-6 ){
			if (midlet.bEnd) midlet.display.setCurrent(midlet.pList);
			else if (midlet.bControl) midlet.bNext = true;
		} else { midlet.bControl = false;midlet.bCancel = true;}
	}

}
