/*
 * Reads three EPUB XML files with an Android pull parser: the container file for the package path,
 * the package document for its manifest and spine, and the NCX table of contents. Each method
 * finds its place with a string of tag names joined by "/" or with a current-object variable. Each
 * call needs a fresh stream and closes it only after reading to the end of the document; parse
 * errors propagate to the caller.
 */
package com.lorrazo.cclebook.reader.data;

import android.util.Xml;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class PullXMLReader {
    /**
     * Returns the full-path attribute of the first rootfile under container/rootfiles, or null if
     * there is none.
     */
    public static String readFullPath(InputStream inStream)throws Exception{
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        int eventType = parser.getEventType();
        String path=null;
        String fullPath=null;
        while(eventType != XmlPullParser.END_DOCUMENT){
            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    path="";
                    break;
                case XmlPullParser.START_TAG:
                    // The path only grows on start tags and is reset only when container ends.
                    // After <container><rootfiles><rootfile> it is
                    // "container/rootfiles/rootfile/", and a second sibling rootfile makes it
                    // ".../rootfile/rootfile/", which no longer matches.
                    path+=parser.getName()+"/";
                    if(path.equalsIgnoreCase("container/rootfiles/rootfile/")){
                        fullPath=parser.getAttributeValue(null, "full-path");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if(parser.getName().equalsIgnoreCase("container"))
                        path="";
                    break;
            }
            eventType = parser.next();
        }
        inStream.close();
        return fullPath;
    }

    /**
     * Returns a two-element array: index 0 maps manifest ids to hrefs, and index 1 lists the
     * spine's idref values in reading order. An element stays null if its section never closes.
     */
    public static Object[] readDocumentInfo(InputStream inStream)throws Exception{
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        int eventType = parser.getEventType();
        String path=null;
        HashMap<String, String> map=null;
        ArrayList<String> list=null;
        Object [] objs=null;
        while(eventType != XmlPullParser.END_DOCUMENT){
            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    objs=new Object[2];
                    break;
                case XmlPullParser.START_TAG:
                    if(parser.getName().equalsIgnoreCase("manifest")){
                        map=new HashMap<String, String>();
                        // Entering manifest or spine resets the path, so tags before these
                        // sections do not affect matching inside them.
                        path="";
                    }
                    if(parser.getName().equalsIgnoreCase("spine")){
                        list=new ArrayList<String>();
                        path="";
                    }
                    path+=parser.getName()+"/";
                    if(path.equalsIgnoreCase("manifest/item/")){
                        // Ids and hrefs are URL-decoded, so %20 becomes a space, and so does +, as
                        // URLDecoder does.
                        map.put(URLDecoder.decode(parser.getAttributeValue(null, "id"),"utf-8"), URLDecoder.decode(parser.getAttributeValue(null, "href"),"utf-8"));
                    }else if(path.equalsIgnoreCase("spine/itemref/")){
                        list.add(URLDecoder.decode(parser.getAttributeValue(null, "idref"),"utf-8"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if(parser.getName().equalsIgnoreCase("manifest")){
                        path="";
                        // Each collection is published only here, at its closing tag.
                        objs[0]= map;
                    }
                    if(parser.getName().equalsIgnoreCase("spine")){
                        path="";
                        objs[1]= list;
                    }
                    if(parser.getName().equalsIgnoreCase("item") || parser.getName().equalsIgnoreCase("itemref")){
                        // Closing an item or itemref pops one level, so "manifest/item/" becomes
                        // "manifest/", ready for the next item.
                        path=path.substring(0, path.length()-1);
                        if(path.contains("/")){
                            path=path.substring(0, path.lastIndexOf("/")+1);

                        }
                    }
                    break;
            }
            eventType = parser.next();
        }
        inStream.close();
        return objs;
    }

    /**
     * Returns one entry per text element inside navMap, or null if there is no navMap. Text before
     * navMap is skipped. A content's src goes to the latest entry, then catalog is cleared so that
     * a second content is ignored.
     */
    public static ArrayList<ReaderCatalog> readCatalog(InputStream inStream)throws Exception{
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        int eventType = parser.getEventType();
        ArrayList<ReaderCatalog> catalogs = null;
        ReaderCatalog catalog = null;
        while(eventType != XmlPullParser.END_DOCUMENT){
            switch(eventType){
                case XmlPullParser.START_TAG:
                    if(parser.getName().equalsIgnoreCase("navMap"))
                        catalogs = new ArrayList<ReaderCatalog>();
                    if(parser.getName().equalsIgnoreCase("text") && catalogs!=null){
                        catalog=new ReaderCatalog();
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the loop's next() moves past it.
                        catalog.title=parser.nextText();
                        catalogs.add(catalog);
                    }
                    if(parser.getName().equalsIgnoreCase("content") && catalogs!=null && catalog!=null){
                        catalog.src=URLDecoder.decode(parser.getAttributeValue(null, "src"),"utf-8");
                        catalog=null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        inStream.close();
        return catalogs;
    }
}
