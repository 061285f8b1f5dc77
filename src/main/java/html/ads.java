/*
 * Serves banner ads for a named instance, chosen by the _Action parameter. "draw" picks an ad from
 * a rotator and streams its media, "view" streams one given active ad, and "open" redirects to an
 * ad's target link. Each action records the event in the AD_ADS counters and in the AD_LOG row
 * named by _LogID, inside its own transaction. The draw step also writes the chosen ad into that
 * log row, and "open" later joins on it to find the link.
 */
package html;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.connectors.SQLConnectable;
import palio.pelements.PMedia;

public class ads extends HttpServlet {
  protected final void service(HttpServletRequest request, HttpServletResponse response)
              throws IOException {
    try {
      request.setCharacterEncoding(PalioConfig.getCharset());
      String instanceName=request.getParameter("_Instance");
      // The thread is renamed per request so that thread dumps show the instance, servlet and
      // client address; the name is reset after the try block whether or not an error occurred.
      Thread.currentThread().setName("evvoTix - "+instanceName+" - html.ads - "+request.getRemoteAddr());
      Instance instance=PalioServer.getInstance(instanceName);
      if (run.instanceEnabled(instance,request)) {
        // The checksum is verified over the raw query string before any parameter reaches the
        // database.
        Utils.HTTPverifyCheckSum(instance,request.getQueryString());
        String connectorName=request.getParameter("_Connector");
        SQLConnectable connector=(SQLConnectable)instance.getConnector(connectorName);
        String action=request.getParameter("_Action");
        if ("open".equals(action)) actionOpen(connector,request,response);
        else if ("draw".equals(action)) actionDraw(connector,request,instance,connectorName,response);
        else if ("view".equals(action)) actionView(connector,request,instance,connectorName,response);
        else throw new PalioException(404,"unknown action");
      } else run.mainErrorFormatNotFound(response,Messages.getLabel("Error.NoInstance")+instanceName);
    } catch (PalioException t) {
      // Palio errors keep their own status code, such as the 500 set by the update methods.
      run.mainErrorFormat(response,Messages.getLabel("Error.Name"),t.getMessage(),t.getCode(),t);
    } catch (Throwable t) {
      // Any other failure, including a missing or non-numeric id parameter rejected by
      // Long.parseLong, is reported as 404.
      run.mainErrorFormat(response,Messages.getLabel("Error.Name"),t.getMessage(),404,t);
    } 
    Thread.currentThread().setName("Empty-html.ads");
  }

  private void actionView(SQLConnectable connector,
                          HttpServletRequest request,
                          Instance instance,
                          String connectorName,
                          HttpServletResponse response)
              throws PalioException, IOException {
    // Only ads with STATUS 'A' are served; the row indices are ID 0, VIEW_COUNT 1, MAX_VIEW_COUNT
    // 2 and MEDIA_ID 3, which updateOnView relies on.
    Object[] ad=connector.readLine("select ID,VIEW_COUNT,MAX_VIEW_COUNT,MEDIA_ID from AD_ADS where ID=? and STATUS='A'",new Object[]{Long.parseLong(request.getParameter("_AdID"))});
    if (ad==null) throw new PalioException(404,Messages.getLabel("Error.NoResource"));
    // Counters are updated before the media is read, so a 304 reply still counts as a view.
    updateOnView(connector,ad,Long.parseLong(request.getParameter("_LogID")),request.getRemoteAddr());
    PMedia media=new PMedia(instance,connectorName,"AD_MEDIA","ID",null,null,"MIME_TYPE","LAST_UPDATED","DOC_SIZE","CONTENT",(Long)ad[3]);
    // getDateHeader returns -1 when the header is absent, so a first request gets the body, and a
    // 304 is sent only when the header equals LAST_UPDATED to the millisecond.
    long lastModifiedSince=request.getDateHeader("If-Modified-Since");
    long lastModified=media.getLastUpdated().getTime();
    if (lastModified!=lastModifiedSince) {
      response.setCharacterEncoding(PalioConfig.getCharset());
      response.setDateHeader("Last-Modified",lastModified);
      response.setHeader("Content-disposition","inline");
      if (media.getMimeType()!=null) response.setContentType(media.getMimeType());
      // A size of zero or less leaves the content length unset.
      if (media.getSize()>0) response.setContentLength((int)media.getSize());
      ServletOutputStream out=response.getOutputStream();
      try {
        // Write failures such as a client disconnect are dropped, and the stream is closed in
        // either case.
        out.write(media.getContent());
      } catch (IOException ex) {
      } finally {
        out.close();
      }
    } else response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
  }

  private void updateOnView(SQLConnectable conn,
                            Object[] ad,
                            Long logID,
                            String ipNumber)
              throws PalioException {
    // Example: with MAX_VIEW_COUNT 10, a view finding VIEW_COUNT 9 raises it to 10. The next view
    // finds 10 >= 10, so it resets the count to 0, sets STATUS to 'B' and stamps BLOCKED, while
    // that view is still served. A null maximum becomes Long.MAX_VALUE, so the blocking branch is
    // effectively not taken.
    long viewCount=(Long)ad[1];
    long maxViewCount=ad[2]!=null?(Long)ad[2]:Long.MAX_VALUE;
    conn.transactionStart();
    try {
      Date now=new Date();
      if (viewCount>=maxViewCount) conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=0,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1,STATUS='B',BLOCKED=? where ID=?",new Object[]{now,now,ad[0]});
      else conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=VIEW_COUNT+1,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1 where ID=?",new Object[]{now,ad[0]});
      conn.write("update AD_LOG set VIEWED=?,IP_NUMBER=? where ID=?",new Object[]{now,ipNumber,logID});
      conn.commit();
    } catch (PalioException e) {
      // A database error rolls back both updates together and is rethrown with code 500, which
      // service reports with that code.
      conn.rollback();
      e.setCode(500);
      throw e;
    } finally {
      // transactionStop runs after commit and rollback alike.
      conn.transactionStop();
    }
  }

  private void actionOpen(SQLConnectable conn,
                          HttpServletRequest request,
                          HttpServletResponse response)
              throws PalioException, IOException {
    Long logID=Long.parseLong(request.getParameter("_LogID"));
    // The ad is found through the log row, whose AD_ID was set by updateOnDraw when the ad was
    // drawn.
    Object[] ad=conn.readLine("select A.ID,A.TARGET_LINK from AD_ADS A, AD_LOG L where A.ID=L.AD_ID and L.ID=?",new Object[]{logID});
    updateOnOpen(conn,ad,logID);
    // The open is recorded before the redirect is sent, so it counts even if the client never
    // follows it.
    response.sendRedirect((String)ad[1]);
  }

  private void updateOnOpen(SQLConnectable conn,
                            Object[] ad,
                            Long logID)
              throws PalioException {
    conn.transactionStart();
    try {
      Date now=new Date();
      conn.write("update AD_ADS set LAST_OPENED=?,OPEN_COUNT=OPEN_COUNT+1 where ID=?",new Object[]{now,ad[0]});
      conn.write("update AD_LOG set OPENED=? where ID=?",new Object[]{now,logID});
      conn.commit();
    } catch (PalioException e) {
      conn.rollback();
      e.setCode(500);
      throw e;
    } finally {
      conn.transactionStop();
    }
  }

  private void actionDraw(SQLConnectable connector,
                          HttpServletRequest request,
                          Instance instance,
                          String connectorName,
                          HttpServletResponse response)
              throws PalioException, IOException {
    // drawAd returns ID, WEIGHT, VIEW_COUNT, MAX_VIEW_COUNT, MEDIA_ID, so every index after ID is
    // one higher than in actionView.
    Object[] ad=drawAd(connector,Long.parseLong(request.getParameter("_RotatorID")));
    if (ad==null) throw new PalioException(404,Messages.getLabel("Error.NoResource"));
    updateOnDraw(connector,ad,Long.parseLong(request.getParameter("_LogID")),request.getRemoteAddr());
    PMedia media=new PMedia(instance,connectorName,"AD_MEDIA","ID",null,null,"MIME_TYPE","LAST_UPDATED","DOC_SIZE","CONTENT",(Long)ad[4]);
    long lastModifiedSince=request.getDateHeader("If-Modified-Since");
    long lastModified=media.getLastUpdated().getTime();
    if (lastModified!=lastModifiedSince) {
      response.setCharacterEncoding(PalioConfig.getCharset());
      response.setDateHeader("Last-Modified",lastModified);
      response.setHeader("Content-disposition","inline");
      if (media.getMimeType()!=null) response.setContentType(media.getMimeType());
      if (media.getSize()>0) response.setContentLength((int)media.getSize());
      ServletOutputStream out=response.getOutputStream();
      try {
        out.write(media.getContent());
      } catch (IOException ex) {
      } finally {
        out.close();
      }
    } else response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
  }

  private void updateOnDraw(SQLConnectable conn,
                            Object[] ad,
                            Long logID,
                            String ipNumber)
              throws PalioException {
    long viewCount=(Long)ad[2];
    long maxViewCount=ad[3]!=null?(Long)ad[3]:Long.MAX_VALUE;
    conn.transactionStart();
    try {
      Date now=new Date();
      if (viewCount>=maxViewCount) conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=0,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1,STATUS='B',BLOCKED=? where ID=?",new Object[]{now,now,ad[0]});
      else conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=VIEW_COUNT+1,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1 where ID=?",new Object[]{now,ad[0]});
      // Unlike the view path, the log row also receives AD_ID, because the ad is only chosen at
      // draw time; actionOpen depends on this link.
      conn.write("update AD_LOG set AD_ID=?,VIEWED=?,IP_NUMBER=? where ID=?",new Object[]{ad[0],now,ipNumber,logID});
      conn.commit();
    } catch (PalioException e) {
      conn.rollback();
      e.setCode(500);
      throw e;
    } finally {
      conn.transactionStop();
    }
  }
  
  // "S" rotators serve the least recently viewed ad, "D" rotators pick one at random weighted by WEIGHT
  private Object[] drawAd(SQLConnectable conn,
                          Long rotatorID)
              throws PalioException {
    Object[] rotatorRow=conn.readLine("select TYPE from AD_ROTATORS where ID="+rotatorID);
    if ("S".equals(rotatorRow[0])) return conn.readLine("select ID,WEIGHT,VIEW_COUNT,MAX_VIEW_COUNT,MEDIA_ID from AD_ADS where ROTATOR_ID=? and STATUS='A' order by LAST_VIEWED",new Object[]{rotatorID});
    else if ("D".equals(rotatorRow[0])) {
      LinkedList ads=conn.read("select ID,WEIGHT,VIEW_COUNT,MAX_VIEW_COUNT,MEDIA_ID from AD_ADS where ROTATOR_ID=? and STATUS='A'",new Object[]{rotatorID});
      if (ads.size()==0) return null;
      else {
        int weight=0;
        // Sums the weights of all active ads in the rotator; the loop body is empty and the work
        // happens in the update clause.
        for (Iterator iterator=ads.iterator(); iterator.hasNext(); weight+=((Long)((Object[])iterator.next())[1]).intValue());
        // Example: weights 3, 1 and 2 give a total of 6 and a draw r from 0 to 5. r 0 to 2 selects
        // the first ad, r 3 the second, and r 4 or 5 the third. For r 4 the loop leaves 1, then 0,
        // then -2 at the third ad.
        weight=(new Random()).nextInt(weight);
        for (Iterator iterator=ads.iterator(); iterator.hasNext(); ) {
          Object[] ad=(Object[])iterator.next();
          weight-=((Long)ad[1]).intValue();
          // The first ad that takes the remainder below zero is the one whose span contains the
          // random draw.
          if (weight<0) return ad;
        }
        return null;
      }
    } else throw new PalioException(500,"unknown rotator type");
  }
  
}
