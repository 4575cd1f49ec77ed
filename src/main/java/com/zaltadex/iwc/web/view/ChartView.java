/*
 * Streams a PNG image, which the controller puts in the model under "image", to the HTTP response.
 * render sets the content type from getContentType, copies the file into the servlet output stream
 * in 4096-byte chunks, and closes the input stream afterwards; copy errors are logged, not
 * rethrown.
 */
package com.zaltadex.iwc.web.view;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

/**
 * Writes a chart image (PNG) to the response output stream
 */
public class ChartView implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartView.class);

    @Override
    public String getContentType() {
        return "image/png"; //$NON-NLS-1$
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        LOGGER.debug("start render chart ");
        response.setContentType(getContentType());
        OutputStream out = response.getOutputStream();
        // The model must hold an open FileInputStream here, and this view closes it in the finally
        // block.
        FileInputStream fis = (FileInputStream) model.get("image"); //$NON-NLS-1$
        try {
            byte[] buf = new byte[4096];
            int countRead;
            LOGGER.trace("ready to write the response for ChartView");
            // read returns -1 at end of file and otherwise the number of bytes filled; a final
            // 1000-byte chunk writes only those 1000 bytes.
            while ((countRead = fis.read(buf)) != -1) {
                LOGGER.trace("countRead is {}", countRead);
                out.write(buf, 0, countRead);
            }
            out.flush();
        } catch (Exception e) {
            // Once bytes have been written, a failure here leaves a partial image in the response.
            LOGGER.error("Can't write chart err: {}", e, e);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        LOGGER.debug("end render chart ");
    }

}
