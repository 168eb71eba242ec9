package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;
import com.milerel.webutils.services.hardware.PrinterService;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.StyleSheet;

/**
 * The purpose of this class is to print the Print Request containing HTML to
 * this device's PrintService
 */
public final class HTMLPrinterDevice extends PrinterDeviceBaseImpl{


    private static final Logger LOG = Logger.getLogger(HTMLPrinterDevice.class.getName());
    
    /**
     * Prints the HTML of the request, applying the request's margins (in inches).
     *
     * @param request
     * @throws PrinterException
     */
    public void printHtml(PrinterServiceRequest request) throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(this.getPrintService());
        PageFormat pf = job.defaultPage();
        Paper paper = pf.getPaper();

        // Request margins are in inches; multiplying by 72 gives points, so 0.5 inch becomes 36
        // points.
        Double marginx = request.getMarginx() * 72;
        Double marginy = request.getMarginy() * 72;
        // Each margin is applied on both sides, so a 612-point wide page with a 36-point margin
        // leaves 540 points of printable width.
        paper.setImageableArea(marginx, marginy, job.defaultPage().getPaper().getWidth() - marginx * 2, job.defaultPage().getPaper().getHeight() - marginy * 2);
        pf.setPaper(paper);
        job.setPrintable(getPrintable(request), pf);
        job.print();
    }

    private Printable getPrintable(PrinterServiceRequest request) {
        String htmlString = request.getHtml();
        // Every occurrence of the IMAGE_LOGO placeholder is replaced, not just the first.
        htmlString = htmlString.replace(IMAGE_LOGO, PrinterService.getLogoURL());
        HtmlPane jep = new HtmlPane(htmlString, request.getCss());
        // Null formats mean no header and no footer are printed.
        return jep.getPrintable(null, null);
    }

    /**
     * Editor pane that renders HTML synchronously, images included, so it can be printed.
     */
    public static class HtmlPane extends JEditorPane {

        public HtmlPane(String text, String cssRule) {
            super("text/html", null);
            HTMLEditorKit kit = new MyHtmlEditorKit();

            StyleSheet styleSheet = new StyleSheet();
            // The request's CSS is the only rule in a fresh style sheet that replaces this kit's
            // default one.
            styleSheet.addRule(cssRule);
            kit.setStyleSheet(styleSheet);
            setEditorKit(kit);
            HTMLDocument doc = (HTMLDocument) getDocument();
            // A negative priority makes the document load synchronously, so setText has finished
            // building the document before printing.
            doc.setAsynchronousLoadPriority(-1);
            setText(text);
            setDoubleBuffered(false);
        }

        private class MyHtmlEditorKit extends HTMLEditorKit {
            // Kept per kit: HTMLEditorKit's own sheet is the default shared by every HTML kit.
            private StyleSheet styleSheet;

            @Override
            public void setStyleSheet(StyleSheet s) {
                styleSheet = s;
            }

            @Override
            public StyleSheet getStyleSheet() {
                return styleSheet;
            }

            private ViewFactory factory = new HTMLEditorKit.HTMLFactory() {
                @Override
                public View create(Element elem) {
                    View view = super.create(elem);
                    // Images load synchronously so they are already drawn when the page is
                    // printed.
                    if (view instanceof ImageView) {
                        ((ImageView) view).setLoadsSynchronously(true);
                    }
                    return view;
                }
            };

            @Override
            public ViewFactory getViewFactory() {
                return factory;
            }
        }
    }

    @Override
    public void print(PrinterServiceRequest request) throws Exception {
        this.printHtml(request);
    }
}
