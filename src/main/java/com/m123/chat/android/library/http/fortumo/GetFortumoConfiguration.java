/*
 * Requests the payment configuration for a package name and country through the shared chat
 * request base and, on success, exposes the list of mobile payment configurations collected by its
 * SAX handler.
 */
package com.m123.chat.android.library.http.fortumo;

import com.m123.chat.android.library.bean.MobilePaymentConfiguration;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetFortumoConfigurationHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetFortumoConfiguration extends ChatRequest {
	
	private static final String HTTP_FUNCTION = "fortumo/configuration";
	
	private SaxGetFortumoConfigurationHandler saxHandler;
	private ArrayList<MobilePaymentConfiguration> mobilePaymentConfigurations = null;
	
	public GetFortumoConfiguration(String userId, String packageName, String country) {
		super(null, HTTP_FUNCTION, userId);
		this.saxHandler = new SaxGetFortumoConfigurationHandler();
		addArguments("packageName", packageName);
		addArguments("country", country);
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		// Routes parse events to the handler whose list afterParsing reads.
		xr.setContentHandler(this.saxHandler);
	}

	@Override
    protected SaxHandler getSaxHandler() {
		return saxHandler;
    }

	@Override
	protected void afterParsing() {
		// errorCode here is the base class's number; only 0 copies the handler's list, so on any
		// other code getMobilePaymentConfigurations returns null.
		if (this.errorCode == 0) {
			this.mobilePaymentConfigurations = this.saxHandler.getMobilePaymentConfigurations();
		}
	}
	
	public ArrayList<MobilePaymentConfiguration> getMobilePaymentConfigurations() {
		return this.mobilePaymentConfigurations;
	}
}
