/*
 * Creates, extends, reads and trims bookmark entries in an annotation XML file. writeXml builds a
 * full document holding one annotation. WriteFile creates the needed directories, then either
 * writes that document to a new file or, through editFile, splices its annotation in before the
 * closing tag of the existing file. resolveXML and resolveExitXML parse the file with DOM and fill
 * lists the caller supplies, in document order. updateXML and deleteXML rewrite the file by
 * flattening it into one string of trimmed lines, splitting on "<annotation>" and dropping the
 * matching pieces, so they depend on tags being spelled exactly as writeXml writes them.
 */
package org.geometerplus.android.fbreader;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Only static helpers with no fields, so calls share nothing except the files on disk.
 */
public class XMLUtilities {
	
    /** Builds an annotation XML document holding a single bookmark. */
    public static final String writeXml(String fileName,String bookMarkTitle,String curLocBookmark,int mCurrentZoomIndex) {
        XmlSerializer serializer =  Xml.newSerializer();  
        StringWriter writer = new StringWriter();
		String sTime = "";
    	// This pattern puts exactly one space between the date and the time, so the split gives
    	// two parts; they are joined with "T" and given a fixed "-00:00" offset even though the
    	// clock value is local time.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date curDate = new Date();
    	String date = formatter.format(curDate);
    	String[] dateArray = date.split(" ");
    	if(dateArray != null && dateArray.length == 2)
    		sTime = dateArray[0] + "T" + dateArray[1] + "-00:00";
        try 
	    {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        // The namespace declarations are plain attributes with an empty namespace, so prefixes
	        // such as "dc:" are just literal characters in the tag names.
	        serializer.startTag("", "annotationSet");
	        serializer.attribute("", "xmlns:xhtml", "http://www.w3.org/1999/xhtml");
	        serializer.attribute("", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
	        serializer.attribute("", "xmlns", "http://ns.adobe.com/digitaleditions/annotations");
	        serializer.startTag("", "publication");
	        serializer.startTag("", "dc:title");
	        // Underscores are removed only from a non-blank title; a blank title is written
	        // untrimmed, and a null one raises an exception that is wrapped at the catch below.
	        if(fileName.trim().length()>0){
	        	fileName=fileName.trim().replaceAll("_", "");
	        }
	        serializer.text(fileName);
	        serializer.endTag("", "dc:title");
	        serializer.startTag("", "dc:creator");
	        serializer.text("example-vendor");
	        serializer.endTag("", "dc:creator");
	        serializer.endTag("", "publication");
	        serializer.startTag("", "annotation");
	        serializer.startTag("", "dc:date");
	        // The same timestamp is written again inside content, and deleteXML finds an
	        // annotation by checking whether its text contains this timestamp.
	        serializer.text(sTime);
	        serializer.endTag("", "dc:date");
	        serializer.startTag("", "target");
	        serializer.startTag("", "fragment");
	        // Start and end are the same location, so the bookmark marks a point; resolveXML and
	        // resolveExitXML read only "start".
	        serializer.attribute("", "start", curLocBookmark);
	        serializer.attribute("", "end", curLocBookmark);
	        serializer.endTag("", "fragment");
	        serializer.endTag("", "target");
	        serializer.startTag("", "content");
	        serializer.startTag("", "dc:date");
	        serializer.text(sTime);
	        serializer.endTag("", "dc:date");
	        serializer.startTag("", "text");  
	        serializer.text(bookMarkTitle);
	        serializer.endTag("", "text");   
	        // resolveExitXML reads the zoom level back from this element.
	        serializer.startTag("", "zoomindex");
	        serializer.text(String.valueOf(mCurrentZoomIndex));
	        serializer.endTag("", "zoomindex");
	        serializer.endTag("", "content");
	        serializer.endTag("", "annotation"); 
	        serializer.endTag("", "annotationSet");
	        serializer.endDocument();
	        return writer.toString();
        } catch (Exception e) {
        	throw new RuntimeException(e);
        } 
    }
    
    /**
     * Returns true when str holds none of the listed characters and false as soon as one is found;
     * the comma is the separator, so it is never checked itself.
     */
    public static final boolean isContainErrorStr(String str){
    	String errorStr = "',\",~,!,@,#,$,%,^,&,*,?";
    	String[] errorStrArray = errorStr.split(",");
    	for(int i=0; i<errorStrArray.length; i++){
    		Log.d("errorStr", errorStrArray[i]);
    		if(str.contains(errorStrArray[i])){
    			return false;
    		}
    	}
    	return true;
    }
    
	/**
	 * Returns true once writStr, or the merged content, has been written, and false on any I/O
	 * failure.
	 */
	public static final boolean WriteFile(String fileName,String path,String rootPath,String writStr,List<String> list){
		String webPath = path;
		File myRootPath = new File(rootPath);
		File myfilepath = new File(path);	
		File myfile = new File(fileName);
		if(!myRootPath.isDirectory()){  
			myRootPath.mkdirs();  
		}
		if(!myfilepath.isDirectory()){  
			myfilepath.mkdirs();  
        }  
		File tempPath;
		String name;
		// Each list entry becomes one nested subdirectory under path, one level at a time; for
		// list ["a","b"] it creates path/a and then path/a/b, and that deepest path becomes
		// webPath.
		for(int i=0;i<list.size();i++){
			name =list.get(i);
			webPath += "/"+name;
			tempPath =new File(webPath);
			if(tempPath.isDirectory()==false)
				tempPath.mkdir();
		}
		if(!myfile.exists()){
			try {
				myfile.createNewFile();
			} catch (IOException e) {
				Log.d("~~~~~~~~~~","create file fail");
				e.printStackTrace();
				return false;
			}
			// A new file receives the whole document from writeXml, including its header and
			// publication block.
			try (BufferedWriter out = new BufferedWriter(new FileWriter(myfile))) {
				out.write(writStr);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}else{
			// editFile looks for a file with fileName's last path segment inside webPath, not in
			// fileName's own directory, and returns null when none is there.
			String newStr = editFile(fileName,webPath,writStr);
			try {
				if(!myfile.exists()){
					
					return false;
				}
				try (BufferedWriter out = new BufferedWriter(new FileWriter(myfile))) {
					// When nothing was merged, the existing file is overwritten with empty
					// content.
					if(newStr == null){
						newStr = "";
					}
					out.write(newStr);
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	/**
	 * Returns the existing annotation set with writStr's annotation appended, writStr itself when
	 * the file is too short to hold a closing tag, or null when no matching file is found.
	 */
	private static final String editFile(String fileName, String filePath,String writStr){
		File myfilepath = new File(filePath);
		String tempStr = null;
		String returnStr = null;
		StringBuffer tembuff = new StringBuffer();
		Log.d("getAllFile:",String.valueOf(myfilepath.listFiles().length));
		int j = fileName.lastIndexOf("/");
		String newFileName = fileName.substring(j + 1);
		 File list[] = myfilepath.listFiles();
		 for(int i=0;i<list.length;i++){
			 if (list[i].isFile() && newFileName.equals(list[i].getName())){
				try (BufferedReader in = new BufferedReader(new FileReader(list[i]))) {
					while(true){
						String str = in.readLine();
						if(str ==null){
							// strip the trailing "</annotationSet>" (16 chars) so a new annotation can be appended
							if(tembuff.toString().trim().length() > 16){
								 tempStr = tembuff.toString().trim()
										.substring(0,tembuff.toString().length()-16);
							}
							break ;
						}
						// Trimming and joining lines makes the buffer begin and end with non-blank
						// text, so its trimmed and untrimmed lengths match in the substring below.
						tembuff.append(str.trim());
					}
				 } catch (IOException e3) {
					 e3.getStackTrace();
				 }
				if(tempStr!=null){
					// writeXml output holds exactly one "<annotation>", so part 1 runs from that
					// annotation through the closing annotationSet tag, and the result ends
					// correctly closed.
					String[] arrayStr = writStr.split("<annotation>");
					returnStr = tempStr + "<annotation>" + arrayStr[1];
				}else{
					returnStr = writStr;
				}
			 }
		}
		return returnStr;
	}
	
	/**
	 * Reads the bookmarks from an annotation XML file, skipping exit bookmarks.
	 * The file is deleted if it cannot be parsed.
	 */
	public static final void resolveXML(List<String> startList,List<String> textList, File xmlFile){
		try {
			if(xmlFile.length() > 0){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document doc = builder.parse(xmlFile);
		        NodeList fragments = doc.getElementsByTagName("fragment");
		        NodeList texts = doc.getElementsByTagName("text");
		        
		        // Fragment i is paired with text element i, which holds only while each annotation
		        // has one text element, as writeXml writes them.
		        for(int i=0;i<fragments.getLength();i++){
		        	if(!texts.item(i).getFirstChild().getNodeValue().equals("exit-bookmarks")){
		        		startList.add(fragments.item(i).getAttributes().getNamedItem("start").getNodeValue());	
		        	}
		        }
		        for(int i=0;i<texts.getLength();i++){
		        	if(!texts.item(i).getFirstChild().getNodeValue().equals("exit-bookmarks")){
		        		// Only text elements directly under content are bookmark titles.
		        		if(texts.item(i).getParentNode().getNodeName().equals("content")){
		        			textList.add(texts.item(i).getFirstChild().getNodeValue());
		        		}
		        	}
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(xmlFile.isFile() && xmlFile.exists())
				xmlFile.delete();
		}
	}
	/**
	 * Reads the exit bookmarks from an annotation XML file.
	 * @param startList
	 * @param textList
	 * @param zoomStrList
	 * @param xmlFile
	 */
	public static final void resolveExitXML(List<String> startList,List<String> textList,List<String> zoomStrList, File xmlFile){
		try {
			if(xmlFile.length() > 0){
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document doc = builder.parse(xmlFile);
		        NodeList fragments = doc.getElementsByTagName("fragment");
		        NodeList texts = doc.getElementsByTagName("text");
		        NodeList zoomIndexes = doc.getElementsByTagName("zoomindex");
		        // Unlike resolveXML, exit bookmarks are not filtered here, so every fragment and
		        // content text is collected.
		        for(int i=0;i<fragments.getLength();i++){
		        	startList.add(fragments.item(i).getAttributes().getNamedItem("start").getNodeValue());
		        }
		        for(int i=0;i<texts.getLength();i++){
		        	if(texts.item(i).getParentNode().getNodeName().equals("content")){
		        		textList.add(texts.item(i).getFirstChild().getNodeValue());	
		        		// The zoom value is taken at the same index as the text, and only when the
		        		// file has any zoomindex elements at all.
		        		if(zoomIndexes.getLength() > 0)
		        			zoomStrList.add(zoomIndexes.item(i).getFirstChild().getNodeValue());
		        	}      	
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes every annotation whose text exactly equals bookMarkStr, whatever its timestamp.
	 */
	public static final boolean updateXML(String delFilePath,String bookMarkStr){
		File myfile = new File(delFilePath);	
		String[] deleteStrArray = null;
		String deleteStr;
		StringBuffer tembuff = new StringBuffer();
		try (BufferedReader in = new BufferedReader(new FileReader(myfile))) {
			while(true){
				deleteStr = in.readLine();
				if(deleteStr ==null){
					// Part 0 is the header and publication block, and the last part carries
					// "</annotationSet>".
					deleteStrArray = tembuff.toString().split("<annotation>");
					break;
					}
				tembuff.append(deleteStr.trim());
				}
			} catch (IOException e3) {
				e3.getStackTrace();
				}
		StringBuffer newBookMarkStr = new StringBuffer();
        String tempStr = null;
		for(int i=0;i<deleteStrArray.length;i++){
			tempStr = deleteStrArray[i];
			if(tempStr.contains("<annotationSet")){
				newBookMarkStr.append(tempStr);
			}
			if(!tempStr.contains("<text>"+bookMarkStr+"</text>") && !tempStr.contains("</annotationSet>")
					 && !tempStr.contains("<annotationSet")){
				newBookMarkStr.append("<annotation>"+tempStr);
			}
			// When the last annotation is kept, its piece already holds the closing tag; when it
			// is removed, the next check adds the closing tag on its own.
			if(!tempStr.contains("<text>"+bookMarkStr+"</text>") && tempStr.contains("</annotationSet>")){
				newBookMarkStr.append("<annotation>"+tempStr);
			}
			if(tempStr.contains("<text>"+bookMarkStr+"</text>") && tempStr.contains("</annotationSet>")){
				newBookMarkStr.append("</annotationSet>");
			}
		}
		try {
			if(newBookMarkStr.length() > 0){
				try (BufferedWriter out = new BufferedWriter(new FileWriter(myfile))) {
					out.write(newBookMarkStr.toString());
				}
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Unlike updateXML, an annotation is dropped only when both its text and its timestamp match.
	 */
	public static final boolean deleteXML(String delFilePath,String bookMarkStr,String sTimeStamp){
		File myfile = new File(delFilePath);	
		String[] deleteStrArray = null;
		String deleteStr;
		StringBuffer tembuff = new StringBuffer();
		try (BufferedReader in = new BufferedReader(new FileReader(myfile))) {
			while(true){
				deleteStr = in.readLine();
				if(deleteStr ==null){
					deleteStrArray = tembuff.toString().split("<annotation>");
					break;
					}
				tembuff.append(deleteStr.trim());
				}
			} catch (IOException e3) {
				e3.getStackTrace();
				}
		StringBuffer newBookMarkStr = new StringBuffer();
        String tempStr = null;
        // an empty file or one holding a single annotation is removed entirely
        if(deleteStrArray.length ==0 || deleteStrArray.length == 2 ){
        	// A header plus one annotation splits into two parts; the file is then deleted whether
        	// or not that annotation matches.
        	return deleteFile(delFilePath);
        }else{
			for(int i=0;i<deleteStrArray.length;i++){
				tempStr = deleteStrArray[i];
				if(tempStr.contains("<annotationSet")){
					newBookMarkStr.append(tempStr);
				}
				// With pieces [header, A, B</annotationSet>] and B matching, the output is header
				// + "<annotation>A" + "</annotationSet>".
				if((!tempStr.contains("<text>"+bookMarkStr+"</text>") ||
					!tempStr.contains(sTimeStamp)) && !tempStr.contains("</annotationSet>")
						 && !tempStr.contains("<annotationSet")){
					newBookMarkStr.append("<annotation>"+tempStr);
				}
				if((!tempStr.contains("<text>"+bookMarkStr+"</text>") ||
					!tempStr.contains(sTimeStamp)) && tempStr.contains("</annotationSet>")){
					newBookMarkStr.append("<annotation>"+tempStr);
				}
				if(tempStr.contains("<text>"+bookMarkStr+"</text>") &&
					tempStr.contains(sTimeStamp) && tempStr.contains("</annotationSet>")){
					newBookMarkStr.append("</annotationSet>");
				}
			}
			try (BufferedWriter out = new BufferedWriter(new FileWriter(myfile))) {
					out.write(newBookMarkStr.toString());
					return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
	}
	/**
	 * The flag reports only that a regular file was found; the result of delete() is not checked.
	 */
	public static final boolean deleteFile(String sPath) {
		   boolean flag = false;
		   File file = new File(sPath);
		   if (file.isFile() && file.exists()) {
		    file.delete();
		    flag = true;
		   }
		   return flag;
		 }
	
	
}
