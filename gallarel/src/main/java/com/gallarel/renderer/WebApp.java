/*
 * Opens web pages, guestbook pages and mail messages by passing a URL or file path to the platform
 * launcher. It uses open on the Mac, and open.exe under ccode or rundll32 with url.dll on Windows.
 * launch and signGuest build query URLs from year, school and person ids, but send two fixed
 * person ids to local HTML files through launchLocalWebFile. launchEmail turns the three ids into
 * a numeric mail address, and sendEmail builds a mailto URL or runs an AppleScript to attach
 * files.
 */
package com.gallarel.renderer;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;

import javax.swing.JWindow;

public class WebApp extends JWindow {
	/**
	 * launch; open the web page of a person, using ccode\open.exe
	 * on Windows to open the given URL.

	 * @param year of Yearbook
	 * @param schoolID of Yearbook
	 * @param personID of Person in Yearbook
	 */
	public	static void launch(String year, String schoolID, String personID) {	
    
    	// The ids are joined as given, without URL encoding.
    	String	URL = "http://www.yearbook-web.example/servlet/Web?year=" + year + "&schoolid=" + schoolID + "&personid=" + personID;
    	
    		
    		// Each fixed id opens a bundled local page. On the Mac, the forward-slash relative
    		// path replaces the backslash one only when that file exists; otherwise the backslash
    		// path is passed as it is.
    		if (personID.equals("237176"))     
			  {
					  String fakePath =  "Documents\\fakeweb\\samweb.html";
					  if (Utility.isMacOS()) {
						  File file = new File("Documents/fakeweb/samweb.html");
						  if(file.exists()) fakePath = file.getAbsolutePath();
					  }
					  WebApp.launchLocalWebFile(fakePath);
			    
			    }
    		else
            if (personID.equals("563294"))     
    		  {
				  String fakePath = "Documents\\fakeweb\\robinnew.html";
				  if (Utility.isMacOS()) {
					  File file = new File("Documents/fakeweb/robinnew.html");
					  if(file.exists()) fakePath = file.getAbsolutePath();
				  }
				  WebApp.launchLocalWebFile(fakePath);
			    
			    }
    		else
    	try {
	
    		    // This try is the body of the final else, so the remote URL opens only for ids
    		    // other than the two fixed ones.
    		    if ( Utility.isMacOS() ) {
					Runtime.getRuntime().exec( new String[]{"open", URL} );
				} else {
	        		Runtime.getRuntime().exec( new String[]{"ccode\\open.exe", URL} );
				}
	        } catch (java.lang.Exception e) {
            ErrorHandler.handleError(e);
        }
	}
	
	/**
	 * Follows the same flow as launch, but aims at the guestbook address and the guestbook local
	 * pages.
	 */
	public	static void signGuest(String year, String schoolID, String personID) {	
        
    	String	URL = "http://www.yearbook-web.example/servlet/Guest?year=" + year + "&schoolid=" + schoolID + "&personid=" + personID;

    		
    		
    		if (personID.equals("237176"))     
			  {
					  String fakePath =  "Documents\\fakeweb\\guestbook\\samguestbook.html";
					  if (Utility.isMacOS()) {
						  File file = new File("Documents/fakeweb/guestbook/samguestbook.html");
						  if(file.exists()) fakePath = file.getAbsolutePath();
					  }
					  WebApp.launchLocalWebFile(fakePath);
			    
			    }
    		else
            if (personID.equals("563294"))     
    		  {
				  String fakePath = "Documents\\fakeweb\\guestbook\\robinguestbook.html";
				  if (Utility.isMacOS()) {
					  File file = new File("Documents/fakeweb/guestbook/robinguestbook.html");
					  if(file.exists()) fakePath = file.getAbsolutePath();
				  }
				  WebApp.launchLocalWebFile(fakePath);
			    
			    }
    		else
    	try {
	
    		    if ( Utility.isMacOS() ) {
					Runtime.getRuntime().exec( new String[]{"open", URL} );
				} else {
	        		Runtime.getRuntime().exec( new String[]{"ccode\\open.exe", URL} );
				}
	        } catch (java.lang.Exception e) {
            ErrorHandler.handleError(e);
        }
	}
    
	/**
	 * launchEmail; open a mail to the numeric address of a person
	 * @param year
	 * @param schoolID
	 * @param personID
	 */
	public	static void launchEmail(String year, String schoolID, String personID) {
		// the mail id is built by arithmetic on year, school and person ids
		String yearSch = year + "000000";
		
		// The year is shifted six decimal places and the school id added, then the sum is shifted
		// again and the person id added. Year 7, school 42 and person 9 give 7000042000009. Ids of
		// a million or more carry into the higher digits, and non-numeric ids throw
		// NumberFormatException from outside the try.
		BigInteger yearSum = new BigInteger(yearSch);
		BigInteger schoolNum = new BigInteger(schoolID);
		yearSum = yearSum.add(schoolNum);
		
		String emailID = yearSum.toString() + "000000";
		BigInteger emailNum = new BigInteger(emailID);
		BigInteger personNum = new BigInteger(personID);
		
		emailNum = emailNum.add(personNum);
		
		String	URL = "mailto:" + emailNum.toString() + "@yearbook-web.example";
		
		try {
			if ( Utility.isMacOS() ) {
				Runtime.getRuntime().exec( new String[]{"open", URL} );
			} else {
	    		Runtime.getRuntime().exec( new String[]{"ccode\\open.exe", URL} );
			}
        } catch (java.lang.Exception e) {
            ErrorHandler.handleError(e);
        }
	}
	
	/**
	 * launchEmail; launch an email given an email URL
	 * 
	 * @param emailAddress
	 */
	public	static void launchEmail(String emailAddress) {
		String	URL = "mailto:" + emailAddress;
		
		try {
			if ( Utility.isMacOS() ) {
				Runtime.getRuntime().exec( new String[]{"open", URL} );
			} else {
	    		Runtime.getRuntime().exec( new String[]{"rundll32", "url.dll,FileProtocolHandler", URL} );
			}
        } catch (java.lang.Exception e) {
            ErrorHandler.handleError(e);
        }
	}
	
	/**
	 * Returns true once the command has started on Windows or the script has finished on the Mac.
	 * It stays false when the Mac has no files or no script, or when an exception is caught.
	 */
	public	static boolean sendEmail(String to, String subject, String body, File[] files) {
		boolean success = false;
		
		try {
			if ( Utility.isMacOS() ) {
				// Use an AppleScript to attach the files to a new mail message
				if(files != null) {
					// On the Mac only the file paths reach the script; to, subject and body are
					// not passed.
					String macApp = Utility.getMacAppName();
					if(macApp == null) macApp = Res.get("AppKeyName") + ".app";
					
					File script = new File(macApp + "/Contents/Resources/attachtoemail.scpt");
					if(script.exists()) {
						// The command line is osascript, the script path, then one absolute path
						// per file, hence files.length + 2 slots.
						String cmd[] = new String[files.length + 2];
						cmd[0] = "osascript";
						cmd[1] = script.getAbsolutePath();
						for(int i=0; i < files.length; i++) {
							cmd[i + 2] = files[i].getAbsolutePath();
						}
						Process process = Runtime.getRuntime().exec(cmd);
						// Wait for the script to finish
						process.waitFor();
						success = true;
					}
				}
			} else {
				StringBuilder url = new StringBuilder("mailto:");
				if(to != null && to.length() != 0) {
					url.append(to);
				}
				// The ? is always added, so with no recipient, subject, body or files the URL is
				// just mailto:?. Each later part checks for a trailing ? to decide whether it
				// needs &.
				url.append("?");
				if(subject != null && subject.length() != 0) {
					url.append("subject=");
					url.append(encodeMailPart(subject));
				}
				// A non-null empty body still adds body= with nothing after it.
				if(body != null) {
					if(!url.toString().endsWith("?")) url.append("&");
					url.append("body=");
					url.append(encodeMailPart(body));
				}
				if(files != null && files.length > 0) {
					if(!url.toString().endsWith("?")) url.append("&");
					// All attachments go in one quoted, comma-separated list of absolute paths,
					// such as attachment="A,B" for two files.
					url.append("attachment=\"");
					url.append(files[0].getAbsolutePath());
					for(int i=1; i < files.length; i++) {
						url.append(",");
						url.append(files[i].getAbsolutePath());
					}
					url.append("\"");
				}
	    		Runtime.getRuntime().exec( new String[]{"rundll32", "url.dll,FileProtocolHandler", url.toString()} );
	    		success = true;
			}
        } catch (java.lang.Exception e) {
            ErrorHandler.handleError(e);
        }
        return success;
	}
	
	/**
	 * URLEncoder turns spaces into + and a literal plus into %2B, so replacing + afterwards
	 * changes only spaces into %20, which mail clients read as a space.
	 */
	private static String encodeMailPart(String text) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	}
	
	/**
	 * launchWebPage; open the web page if it is an external link
	 * For "fakeweb" the local HighSchool.htm is opened instead.
	 * 
	 * @param url
	 */
	public	static void	launchWebPage(String url) {
    	// Any URL ending in fakeweb.html, in any letter case, is replaced by the bundled local
    	// HighSchool.htm page.
    	if (url.toLowerCase().endsWith("fakeweb.html")) {
    		String fakePath = "Documents\\fakeweb\\HighSchool.htm";    	
    		if ( System.getProperty("os.name").startsWith("Mac") ) {
    			File file = new File("Documents/fakeweb/HighSchool.htm");
    			if(file.exists()) fakePath = file.getAbsolutePath();
    		}
    		launchLocalWebFile(fakePath);
    	} else {
    		try {
    			String urlString;
    			if(!url.startsWith("http://") && !url.startsWith("https://")) {
    				urlString = "http://" + url;
    			} else {
    				urlString = url;
    			}
    			if ( Utility.isMacOS() ) {
    		    	Runtime.getRuntime().exec( new String[]{"open", urlString} );
    			} else {
    	    		Runtime.getRuntime().exec( new String[]{"rundll32", "url.dll,FileProtocolHandler", urlString} );
    			}
            } catch (java.lang.Exception e) {
                ErrorHandler.handleError(e);
            }
    	}
	}
	
	/**
	 * launchLocalWebFile; open a local web file relative to the root directory
	 * @param fileName
	 */
	public	static void	launchLocalWebFile(String fileName) {
		try {
	    	// On the Mac, RichTextLaunch.launchRichTextPage catches and reports its own errors, so
	    	// this catch deals with the Windows exec.
	    	if ( Utility.isMacOS() ) {
	    		RichTextLaunch.launchRichTextPage(fileName);
	    	} else {
	    		Runtime.getRuntime().exec( new String[]{"rundll32", "url.dll,FileProtocolHandler", fileName} );
	    	}
        } catch (java.lang.Exception e) {
        	ErrorHandler.handleError(e);
        }
	}

}
