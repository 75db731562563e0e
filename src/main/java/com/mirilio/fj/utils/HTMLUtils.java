/*
 * Builds a full HTML page for an article. It loads the newspage.html template through
 * GetHtmlText.ReadHtmlContent, fills the font size, title, background and color placeholders, and
 * puts the article body in place of ---IMAGE---. getBody turns numbered <img index="N" /> markers
 * into tap-to-view image blocks, and getVideo hides each video and adds a preview image after it.
 * The onclick handlers call viewImg and viewVideo, which the page itself must provide.
 */
package com.mirilio.fj.utils;

import android.content.Context;

public class HTMLUtils {
	
	/**
	 * Delegates with null image attributes, so getBody falls back to the one-argument getImage.
	 */
	public static String parseContent(Context context, String html, String[] image,String time, String title, String author, int size){
		return parseContent(context, html,image, null, title, size);

	}

	/**
	 * Uses a fixed white background and black text. String.replace swaps every occurrence of each
	 * placeholder, and a null title throws NullPointerException. A size of 16 becomes "16px".
	 */
	public static String parseContent(Context context, String html, String[] image,String[] imageAttribute, String title, int size){
		String bg = "#ffffff";
		String color = "#000000";
		String content = GetHtmlText.ReadHtmlContent(context);
		content = content
				.replace("---FONTSIZE---", size + "px")
				.replace("---NEWSTITLE---", title)
				.replace("---BACKGROUND---", bg)
				.replace("---COLOR---", color);
		content = content.replace("---IMAGE---",
				getBody(html, image, imageAttribute));
		return content;
	}
	
	/**
	 * Same as the method above, but the caller gives the background and text colors, for example
	 * "#222222". They are inserted as given, and neither may be null.
	 */
	public static String parseContent(Context context, String html,String rbg,String rcolor, String[] image,String[] imageAttribute, String title, int size){
		String bg = rbg;
		String color = rcolor;
		String content = GetHtmlText.ReadHtmlContent(context);
		content = content
				.replace("---FONTSIZE---", size + "px")
				.replace("---NEWSTITLE---", title)
				.replace("---BACKGROUND---", bg)
				.replace("---COLOR---", color);
		content = content.replace("---IMAGE---",
				getBody(html, image, imageAttribute));
		return content;
	}
	
	
	
	/**
	 * html and image must be non-null. Every width="..." attribute is removed first, so <img
	 * width="300"> loses its width before the markers are replaced.
	 */
	protected static String getBody(String html, String[] image,String[] imageAttribute){
		StringBuffer body = new StringBuffer("<div class=\"content\">");
		String col = "width=\".*?\"";
        String content = html.replaceAll(col, "");
		int count = image.length;
		String img_tag = "<img index=\"%d\" />";
		String val;
		// For each index i, the exact marker <img index="i" /> is replaced wherever it appears. A
		// marker with other spacing or attributes does not match and stays. Attributes are used
		// only when their array has exactly one entry per image.
		for(int i = 0; i < count; ++i){
			val = String.format(img_tag, i);
			
			if(content.indexOf(val) > -1){
				if (imageAttribute != null && imageAttribute.length == count) {
					content = content.replace(val, getImage(image[i], imageAttribute[i]));
				}else {
					content = content.replace(val, getImage(image[i]));
				}
				
			}
		}
		// Videos are handled after the images are placed, and the search starts at position 0.
		content = getVideo(content, 0);
	    body.append(content);
		body.append("</div>");
		return body.toString();
	}
	
	/**
	 * Gives the first video at or after index an id of "video" + index, hides it, and puts a
	 * preview image after its closing tag, then does the same for the videos after it.
	 */
	private static String getVideo(String html, int index){
		String startTag = "<video";
	    String endTag = "</video>";
	    String idTag = " id=";

	    // index serves as both the search start and the id suffix, and the recursive call passes
	    // end, which is a character position. So the first video gets "video0", and the next one
	    // gets "video" plus the position of the first </video>. A video with no closing tag still
	    // gets the id, but gets no preview, and the search stops there.
	    int start = html.indexOf(startTag,index);
	    if(start != -1){
	      html = html.substring(0, start) + startTag + idTag + "\"" + "video" + index + "\" style=\"display:none\"" + html.substring(start + startTag.length());
	      int end = html.indexOf(endTag, start);
	      if(end != -1){
	    	  html = html.substring(0, end) + endTag + getVideoImage("video" + index) + html.substring(end + endTag.length());
	    	  html = getVideo(html,end);
	      }
	    }
	    return html;
	}
	
	/**
	 * The preview's click passes this id to viewVideo, which ties the image to the hidden video
	 * just before it.
	 */
	private static String getVideoImage(String videoId){ 
		StringBuffer image = new StringBuffer("<div class=\"content_img\">");			  
		image.append("<img ");	
		image.append("onclick=\"viewVideo('"+videoId+"')\" ");			  
		image.append("alt=\"视频预览加载失败\" ");
	    image.append("src='file:///android_asset/video_img.png' ");
	    image.append("/>");
	    image.append("</div>");
		return image.toString();
	}
	
	/**
	 * The URL goes in alt while src shows the bundled loading image, so viewImg(this.alt) receives
	 * the URL on a tap.
	 */
	private static String getImage(String url){
		  StringBuffer image = new StringBuffer("<div class=\"content_img\">");			  
		  image.append("<img ");	
		  image.append("onclick=\"viewImg(this.alt)\" ");
		  image.append("alt=\"" + url + "\" ");
	      image.append("src='file:///android_asset/img_loading.png' ");
	      image.append("/>");
	      image.append("</div>");
		  return image.toString();
	  }
	
	  private static String getImage(String url,String imageW){
		  StringBuffer image = new StringBuffer("<div class=\"content_img\">");			  
		  image.append("<img ");	
		  image.append("onclick=\"viewImg(this.alt)\" ");
		  image.append("alt=\"" + url + "\" ");
	      image.append("src='file:///android_asset/img_loading.png' ");
	      image.append("/>");
	      image.append("</div>");
		  return image.toString();
	  }

}
