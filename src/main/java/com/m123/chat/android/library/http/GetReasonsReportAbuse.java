/*
 * Requests the reasons a user may choose when reporting abuse, in a given language, and keeps them
 * as ReasonReportAbuse beans. Only the language is added as an argument, and the XML reply is fed
 * to a dedicated SAX handler. afterParsing takes that handler's list in place of the empty one set
 * at construction.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetReasonsReportAbuseHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetReasonsReportAbuse extends ChatRequest {

    private static final String HTTP_FUNCTION = "ra/reasons";

    /**
     * getReasons returns this empty list if afterParsing has not run.
     */
    private ArrayList<ReasonReportAbuse> reasons = new ArrayList<ReasonReportAbuse>();
    private SaxGetReasonsReportAbuseHandler saxHandler;

    public GetReasonsReportAbuse(final String configurationId, final String language) {
        super(null, HTTP_FUNCTION, configurationId);
        saxHandler = new SaxGetReasonsReportAbuseHandler();

        addArguments("language", language);
    }

    @Override
    protected void beforeParsing(XMLReader rd) {
        rd.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {
        reasons = saxHandler.getReasons();
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    public ArrayList<ReasonReportAbuse> getReasons() {
        return reasons;
    }
}
