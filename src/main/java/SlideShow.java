/*
 * Midlet entry point that builds the main menu and the canvas and holds the flags shared between
 * the canvas key handler and the browser's slideshow thread. startApp shows the splash and creates
 * the browser only when the file connection API is reported present. The menu opens instruction
 * text, about text or the interval form, whose OK command stores the display mode and interval in
 * the flags and starts browsing. Back commands on these screens return to the menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class SlideShow extends MIDlet implements CommandListener{
	public Display display;
	private Alert alert;
	private Thread t;
	public List pList;
	public MCanvas mc;
	private FileBrowser fs;
	private Form tForm;
	private Command exitCommand,OKCommand;
	private Command backCommand;
	private Command slideshowCommand;
	private TextField txtTime;
	/**
	 * Set by a key on the canvas and cleared by the slideshow when it shows the next image.
	 */
	public boolean bNext = false;
	public boolean bDemo = false;
	/**
	 * Set by the cancel keys on the canvas; the slideshow clears it when it stops.
	 */
	public boolean bCancel = false;
	public boolean bControl = false;
	public boolean bFit = false;
	/**
	 * Set by the slideshow after its last image; the canvas then draws the end text and any key
	 * goes to the menu.
	 */
	public boolean bEnd = false;
	private ChoiceGroup groups;
	public SlideShow() {
		display = Display.getDisplay(this);
		exitCommand = new Command("Exit", Command.EXIT, 1); 
		backCommand = new Command("Back", Command.EXIT, 1); 
		slideshowCommand = new Command("OK", Command.OK, 1); 		
		
		pList = new List("Select", List.IMPLICIT);	
		pList.append("Slide Show",null);
		pList.append("Instruction",null);
		pList.append("About",null);		
		pList.addCommand(exitCommand);  	
		pList.setCommandListener(this);	
		mc = new MCanvas(this);
		// Demo mode, which draws text over slides and adds notes to the text screens, is chosen
		// when the descriptor version equals 1.0.
		if (getAppProperty("MIDlet-Version").equals ("1.0"))
			bDemo = true;
	}
   protected void startApp()
   {
  	mc.setFlash();
	alert = new Alert("SlideShow");		
	alert.setTimeout(3000);
        // This system property is set only when the optional file connection API is present.
        boolean jsr75support = System.getProperty("microedition.io.file.FileConnection.version") != null;
	if (!jsr75support){
		alert.setString("\nFile Connection API is not available");
		// Without the API no browser is created, so the OK command later shows this alert instead.
		display.setCurrent(alert,mc);		
	}
	else {
		fs = new FileBrowser(this);
		display.setCurrent(mc);
		}	      
    }
    public void commandAction(Command c, Displayable s)
     {
	System.gc();
      if (c == exitCommand)
      {
	 destroyApp(false);
         notifyDestroyed();  
      }	
      else if (c == List.SELECT_COMMAND )
	{    
  		// Menu entries are told apart by their label text, so renaming an entry in the constructor
  		// requires changing the matching branch here.
  		if (pList.getString(pList.getSelectedIndex()).equals ("Instruction")){
			String instruction = "Slide Show let you get the image from one of your phone folder and show them one by one.\nFirst, you set the time interval after select the slide show from main menu,\nthen you can select the folder and just select one file in the folder to start the slide show.\nIf interval is 0, you can browse through next image by pressing any key.\nPressing select key during the slide show will end the slide show.\nImage can be shown as original size or auto fix with your phone full screen size.\nPlease note that Image file format can be shown is depend on phone type.\nFile with big file size will take longer time to resize and load.\n";
			if (bDemo) instruction = instruction + "Demo version will show string on the image.";
			tForm = new Form("Instruction");
			tForm.append(instruction);
			tForm.addCommand(backCommand); 
			tForm.setCommandListener(this);			
			display.setCurrent(tForm);
		} else if (pList.getString(pList.getSelectedIndex()).equals ("About")){	
  			tForm = new Form("About");
			String about = "Slide Show \nVersion "+getAppProperty("MIDlet-Version") + "\nEmail: support@vendor.example ";
 			if (bDemo) about = about + "\nDemo version";
			tForm.append(about);
			tForm.append("");
			tForm.addCommand(backCommand); 			
			tForm.setCommandListener(this);                                     
			display.setCurrent(tForm);
		} else if (pList.getString(pList.getSelectedIndex()).equals ("Slide Show")){	
			tForm = new Form("Interval");
			// Numeric field of at most two characters, so intervals run from 0 to 99 seconds.
			txtTime = new TextField("Time Interval (second):","0",2,TextField.NUMERIC);		
			String options[] = {"Original Size","Shrink to fit screen"};
			groups = new ChoiceGroup("Display Option",ChoiceGroup.EXCLUSIVE,options,null);
			// Shrink to fit is selected by default; index 1 is what the OK handler reads as bFit.
			groups.setSelectedIndex (1,true);		
			tForm.append(txtTime);
			tForm.append("0 mean user control.");
			tForm.append(groups);
			tForm.addCommand(slideshowCommand); 
			tForm.addCommand(backCommand); 			
			tForm.setCommandListener(this);			
			display.setCurrent(tForm);
			}
	}	
	else if (c == backCommand){
		display.setCurrent(pList);		
	}
	else if (c == slideshowCommand){
		if (groups.getSelectedIndex() == 1) bFit = true; else bFit = false;     
		// an empty interval means user control, like 0
		int sec = txtTime.getString().equals("") ? 0 : Integer.parseInt (txtTime.getString());
		// Zero turns on user control, in which canvas keys set bNext; startFB then treats 0 as a
		// very long interval.
		if (sec == 0)
			bControl = true;
		else 
			bControl = false;
		// Flags left from an earlier show are reset before a new one starts.
		bCancel = false;
		bEnd = false;
		if (fs == null) display.setCurrent(alert);
		else fs.startFB (sec);
	}
     }
     protected void pauseApp() { }

     protected void destroyApp(boolean unconditional) {
	notifyDestroyed();
     }
}
