/*
 * Requests the list of countries in a given language and keeps it as an ArrayList of Country
 * beans. The reader is given a country-list SAX handler, and afterParsing swaps the initial empty
 * list for the handler's list.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetCountriesHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetCountries extends ChatRequest {

	private static final String HTTP_FUNCTION = "country/list";

	/**
	 * Starts empty so getCountries returns a list, not null, when it is called before parsing has
	 * run.
	 */
	private ArrayList<Country> countries = new ArrayList<Country>();
	private SaxGetCountriesHandler saxHandler;

	public GetCountries(final String configurationId, final String language) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxGetCountriesHandler();

		addArguments("language", language);
	}

	protected void beforeParsing(XMLReader rd) {
		rd.setContentHandler(saxHandler);
	}

	protected void afterParsing() {
		countries = saxHandler.getCountries();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public ArrayList<Country> getCountries() {
		return countries;
	}
}
