/*
 * Streams a previously buffered resource to the client, looked up by _RowID in the instance's
 * buffer.
 */
package html;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioServer;
import palio.config.PalioConfig;
import palio.pelements.buffered.PBufferedResource;

public class imgbuff extends HttpServlet {
  public void service(HttpServletRequest request, HttpServletResponse response)
              throws ServletException, IOException {
    request.setCharacterEncoding(PalioConfig.getCharset());
    response.setCharacterEncoding(PalioConfig.getCharset());
    String instanceName=request.getParameter("_Instance");
    Thread.currentThread().setName("evvoTix - "+instanceName+" - html.imgbuff - "+request.getRemoteAddr());
    Instance instance=PalioServer.getInstance(instanceName);
    if (run.instanceEnabled(instance,request)) {
      String rowID=request.getParameter("_RowID");
      PBufferedResource res=(PBufferedResource)instance.getPBuffer().get(rowID);
      // A missing or expired entry gets the same not-found reply as a disabled instance, with a
      // different message label.
      if (res!=null && !res.isExpired()) res.output(response);
      else run.mainErrorFormatNotFound(response,Messages.getLabel("Error.NoResource"));
    } else run.mainErrorFormatNotFound(response,Messages.getLabel("Error.NoInstance")+instanceName);
    // The thread name set for this request is reset once the reply has been written.
    Thread.currentThread().setName("Empty-html.imgbuff");
  }
}
