/*
 * Lets the user walk the device file systems through generated lists and then runs a timed
 * slideshow over the files of the chosen folder. startFB records the interval and starts a thread
 * that lists the current directory. Each list's commands come back to commandAction, which either
 * moves between directories through traverseDirectory or hands the list to showFile on a new
 * thread. currDirName is the state these share, either "/" for the roots or a path ending in the
 * separator. showFile polls the midlet's public flags, which the canvas key handler changes from
 * another thread.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class FileBrowser extends List
   implements CommandListener, Runnable {

	private Thread t;
	private String currDirName; 
	private Command view = new Command("View", Command.ITEM, 1); 	
	private Command back = new Command("Back", Command.BACK, 2); 	
	private Command exit = new Command("Exit", Command.EXIT, 3); 	
	private TextField nameInput;
	private ChoiceGroup typeInput;
	private SlideShow midlet;

	private final static String attrList[] = {"Read", "Write", "Hidden"};
	private final static String typeList[] = {"Regular File", "Directory"};
	private final static String UP_DIRECTORY = "..";
	private final static String MEGA_ROOT = "/";
	private final static String SEP_STR = "/";
	private final static char SEP = '/';
	private Image dirIcon;
	private Image fileIcon;
	private Image iconList[];
	private boolean bCreate = false;
	/**
	 * Slide interval in seconds, used by showFile to decide when the next loaded image is shown.
	 */
	private int sec=1;
	public boolean bFirst = true; 
	FileBrowser(SlideShow midlet) {
		super("File", List.IMPLICIT);
		this.midlet = midlet;
		this.currDirName = MEGA_ROOT;		

		try {dirIcon = Image.createImage("/icons/dir.png");} catch (IOException e) {dirIcon = null;}
 		try {fileIcon = Image.createImage("/icons/file.png");} catch (IOException e) {fileIcon = null;}

		iconList = new Image [] { fileIcon, dirIcon };	
	}	
	void startFB (int sec) {
		this.sec = sec;
		// An interval of 0 means user control; 99999 s keeps the timer from firing, and 99999*1000
		// = 99,999,000 still fits in the int product used in showFile.
		if (this.sec ==0) this.sec = 99999;
  		t = new Thread(this);
		t.start();		
	}
	public void run(){
	// A SecurityException, thrown when the suite lacks file access permission, shows an alert
	// followed by an error form whose Exit command returns to the main menu.
	try {
		showCurrDir();
     } catch (SecurityException e) {
            Alert alert = new Alert("Error", "You are not authorized to access the restricted API", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Form errorForm = new Form("Cannot access FileConnection");
            errorForm.append(new StringItem(null, "You cannot run this MIDlet with the current permissions. Sign the MIDlet suite, or run it in a different security domain"));
            errorForm.addCommand(exit);
            errorForm.setCommandListener(this);
            midlet.display.setCurrent(alert, errorForm);
        } catch(Exception e) {
            e.printStackTrace();
        }      
	}
	void showCurrDir() {	
		FileConnection conn = null;
		Enumeration fileList;
		List l;
		try{
			// At the top level the list shows the file system roots and has no .. entry.
			if (MEGA_ROOT.equals(currDirName)) {
				fileList = FileSystemRegistry.listRoots();
				l = new List(currDirName, List.IMPLICIT);				
			} else {
				conn = (FileConnection)Connector.open("file://localhost/" + currDirName);
				// Lists every entry, hidden ones included; directory names end with the separator,
				// which is how the loop below picks the icon.
				fileList = conn.list("*", true);
				l = new List (currDirName, List.IMPLICIT);
				l.append(UP_DIRECTORY, dirIcon);							
			}
			while (fileList.hasMoreElements()) {
				String itemName = (String)fileList.nextElement();
				if (itemName.charAt(itemName.length() - 1) == SEP) {
					l.append(itemName, dirIcon);
				} else {
					l.append(itemName, fileIcon);
				}
			}
			l.setSelectCommand(view);		
			l.addCommand(back);	
			l.setCommandListener(this);
			// The connection is closed before the list is shown; if listing fails, the catch
			// closes it instead and the display is left unchanged.
			if (conn != null) {
				conn.close();
			}
			midlet.display.setCurrent(l);
		} catch (IOException e) {
			e.printStackTrace();
			try { if (conn != null) conn.close(); } catch (IOException e2) {}
		}
	}
	void traverseDirectory(String fileName) {
		if (currDirName.equals(MEGA_ROOT)) {
			if (fileName.equals(UP_DIRECTORY)) {
				return;
			}
			currDirName = fileName;
		} else if (fileName.equals(UP_DIRECTORY)) {
			// Searches from before the trailing separator. For example, C:/pics/ finds the slash
			// at index 2 and becomes C:/, while C:/ finds none and goes back to the roots.
			int seppos = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
			if ( seppos != -1) {
			    currDirName = currDirName.substring(0, seppos + 1);
			} else {
			    currDirName = MEGA_ROOT;
			}
		} else {
			// Directory entries already end with the separator, so appending keeps the path ending
			// in one.
			currDirName = currDirName + fileName;
		}
		showCurrDir();
	}
	public void commandAction(Command c, Displayable s) {
		if (c == view) {
			// The selection is read here in the command callback; the blocking file access and
			// sleeps then run on a separate thread.
			final List curr = (List)s;
			final String currFile =curr.getString(curr.getSelectedIndex());
		      new Thread(new Runnable(){
		        public void run(){
				if (currFile.endsWith(SEP_STR) || currFile.equals(UP_DIRECTORY)) {
					traverseDirectory(currFile);				
				} else {
					midlet.display.setCurrent(midlet.mc);
					// The slideshow covers the whole list from its first entry, not only the
					// selected file.
					showFile(curr);
				}				
			}		
		  }).start();
		} else if (c == back) {
			bCreate = false;
			midlet.display.setCurrent(midlet.pList);
		}	
		else if (c == exit) {
			bCreate = false;
			midlet.display.setCurrent(midlet.pList);
		}	
	}
	void showFile (List curr) {

	try{
		int screen =0; // 1 while a loaded image waits to be shown
		long t1 = 0; // start time
		int f =0;
		// Polls every 200 ms: loads the next file when no image is pending, then shows it once the
		// interval has passed or a key asked for the next one. The loop ends only after the last
		// entry is read and any pending image is shown.
		while (f<curr.size() || screen!=0){
			Thread.sleep(200);
			Thread.yield();
			if (midlet.bCancel) {
				midlet.bCancel = false;
				midlet.display.setCurrent(midlet.pList);
				return;
			}
			if (screen ==0){
				String filename = curr.getString (f);
				f = f +1;
				// Directory entries and the .. entry are skipped.
				if (filename.endsWith(SEP_STR) || filename.equals(UP_DIRECTORY)) continue;
				FileConnection conn = (FileConnection)Connector.open("file://localhost/" + currDirName +filename);
				if (!conn.exists()) continue;
				DataInputStream reader = null;
				// Any failure here, such as a file that cannot be decoded as an image, closes the
				// streams and leaves screen at 0, so the next pass tries the following entry.
				try {
					reader = conn.openDataInputStream();
					int size = (int) conn.fileSize();    // no need for long
					byte[] in = new byte[size];
					reader.readFully(in);
					Image img = Image.createImage(in, 0, size);
					in = null;
					System.gc();
					midlet.mc.setImage(img);
					System.out.println( "done " + filename);
					reader.close();
					conn.close();
					screen =1;
					    
				} catch (Exception e) { if (reader!= null) reader.close();conn.close();}
			}		
			// t1 starts at 0, so the first loaded image is shown at once; later ones wait sec*1000
			// ms from the previous show.
			if (System.currentTimeMillis() - t1 > sec*1000 || midlet.bNext)
 				if (screen !=0) {
					midlet.bNext = false;
					screen =0;
					System.out.println( "show " + System.currentTimeMillis());
					t1 = System.currentTimeMillis();		
					midlet.mc.show();
				}
 		}
		// Holds the last image for one more interval, or until a key, before the end screen. A
		// cancel returns to the menu.
		while (System.currentTimeMillis() - t1 < sec*1000 && !midlet.bNext && !midlet.bCancel) {
			Thread.sleep(200);
			Thread.yield();
		}
			if (midlet.bCancel) midlet.display.setCurrent(midlet.pList);
			// No image is stored on the canvas now, so setting bEnd makes this repaint draw the
			// end text; the canvas key handler then returns to the menu.
			midlet.bEnd = true;		
			midlet.mc.show();		
		}	
		catch(Exception e) {
   			// Any other failure ends the show with an alert holding the exception text.
   			Alert a = new Alert("Error!"+e);
			a.setTimeout(Alert.FOREVER);		
			midlet.display.setCurrent(a);
			}

	}

}
