/*
 * Opens a file in its associated application on a background thread. On Windows it builds a "cmd
 * /c start" command: a nonzero page number opens the file in acrord32 at that page, a name ending
 * in DOT or dot opens it in Winword.exe, and any other file goes to the program Windows associates
 * with it. On other systems it uses java.awt.Desktop.open. Failures are printed to standard output
 * and are not rethrown.
 */
package norvozo;

import common.PosDavCommon;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class LaunchCmdThread extends Thread {
  String _tempFilePathName;
  int _iNumPageInPdf;
  
  public LaunchCmdThread(String tempFilePathName, int iNumPageInPdf) {
    _tempFilePathName = tempFilePathName ;
    _iNumPageInPdf = iNumPageInPdf ;
  }
  
  public void run() {
        System.out.println(System.getProperty("os.name"));
		// The name is upper-cased first, so any os.name starting with "Windows" in any case takes
		// the cmd route.
		if (System.getProperty("os.name").toUpperCase().startsWith("WINDOWS")) {
			//Methode Windows
			 try {
			      String cmd = "";
			      // A page of 0 means no page. For page 3 and C:\t\a.pdf this builds: cmd /c
			      // "start "Lancement programme" acrord32 /A "page=3" "C:\t\a.pdf"". start takes
			      // the first quoted string as the window title, so the path is not read as one.
			      if (_iNumPageInPdf != 0) {
			        cmd = "cmd /c \"start \"Lancement programme\" acrord32 /A \"page=" + _iNumPageInPdf + "\" " + "\"" + _tempFilePathName + "\"" + "\"" ;
			      } else {
			        // Only these two spellings match, so a name ending in "Dot" falls to the
			        // generic branch.
			        if (_tempFilePathName.endsWith("DOT") || _tempFilePathName.endsWith("dot")) {
			          cmd = "cmd /c \"start \"Lancement programme\" Winword.exe \"" + _tempFilePathName + "\"\"" ;
			        } else {
			          cmd = "cmd /c \"start \"Lancement programme\" " + "\"" + _tempFilePathName + "\"" + "\"" ;
			        }
			      }
			      PosDavCommon.trace("Commande : " + cmd);
			      // exec does not wait for the started program to finish.
			      Runtime.getRuntime().exec(cmd);
			  } catch(IOException ioe) {
			      System.out.println(ioe.getMessage());
			  }
		}
		//Methode UNIX
        else {  
			try{  
				//check for Desktop support
				if(Desktop.isDesktopSupported()) {
					System.out.println("Desktop Supported"); 
					//creates an instance of File for the file to be opened 
					File file = new File(_tempFilePathName); 
					//Gets Desktop instance
					Desktop dt = Desktop.getDesktop();  
					//finally opens the file in associated application 
					dt.open(file);
				}
				else {
					System.out.println("Desktop not supported");
				}  
			}catch(Exception e) {  
				System.out.println(e.getMessage());  
			} 		
        }
     
    stop();
  }
}
